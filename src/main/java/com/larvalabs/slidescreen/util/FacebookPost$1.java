package com.larvalabs.slidescreen.util;
