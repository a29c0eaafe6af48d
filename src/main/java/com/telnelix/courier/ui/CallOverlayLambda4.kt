package com.telnelix.courier.ui
