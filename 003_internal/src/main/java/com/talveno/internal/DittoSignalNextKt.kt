package com.talveno.internal
