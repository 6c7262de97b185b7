/*
 * Stand-in for ksoap2's org.ksoap2.serialization.PropertyInfo, which no reachable registry serves:
 * it only appears in Marshal.readInstance, where this project reads none of its members.
 */
package org.ksoap2.serialization;

/**
 * The expected type of a value being read; carries nothing here.
 */
public class PropertyInfo {
}
