/*
 * Declares five constants, one per sound variant, with no behavior.
 */
package com.android.ktv;

public enum EInflexion {
	EOriginalSound,
	EElectronicSound,
	EFrogSound,	
	EMaleSound,
	EFemaleSound;
}
