package com.welvavex.mobile.util;

import java.util.Vector;

/** A raw Vector, so it can be assigned to a Vector of any element type. */
@SuppressWarnings("rawtypes")
public class AdvancedVector extends Vector {
}
