package com.talveno.internal.transports
