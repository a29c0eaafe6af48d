/*
 * Stages a call moves through, from idle to ended.
 */
package com.telnelix.courier.call

enum class CallPhase { IDLE, OUTGOING, INCOMING, CONNECTING, ACTIVE, ENDED }
