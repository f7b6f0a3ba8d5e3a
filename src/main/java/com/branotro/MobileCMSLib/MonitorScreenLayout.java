/*
 * The declaration order is used elsewhere as ordinal plus one cells per row, so reordering would
 * change the grids.
 */
package com.branotro.MobileCMSLib;

/**
 * Screen layouts of the monitor; the ordinal is kept in the monitor's intent.
 */
public enum MonitorScreenLayout {
	Full,
	TwoByTwo,
	ThreeByThree,
	FourByFour,
}
