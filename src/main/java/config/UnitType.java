/*
 * Enumerates unit types, with PERCENT as its only constant.
 */
package config;

public enum UnitType
{
	PERCENT
}
