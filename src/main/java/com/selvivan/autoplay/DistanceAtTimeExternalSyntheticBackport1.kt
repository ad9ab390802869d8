package com.selvivan.autoplay
