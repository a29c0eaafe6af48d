/*
 * Five chat filters; their ordinals follow the declared order.
 */
package com.telnelix.courier.ui

enum class ChatFilter { ALL, UNREAD, FAVORITES, GROUPS, BOTS }
