package com.obrotor.Library.widget.refreshlayout;

/**
 * Which pulls a RefreshLayout allows: down at the top, up at the end, or both.
 */
public enum RefreshLayoutDirection {
    TOP, BOTTOM, BOTH
}
