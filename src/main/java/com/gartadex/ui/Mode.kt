package com.gartadex.ui

enum class Mode { CHECK, LOGIN, SIGNUP }
