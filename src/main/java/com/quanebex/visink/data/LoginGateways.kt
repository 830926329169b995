package com.quanebex.visink.data
