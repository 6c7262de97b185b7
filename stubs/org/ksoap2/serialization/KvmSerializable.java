/*
 * Stand-in for ksoap2's org.ksoap2.serialization.KvmSerializable, which no reachable registry
 * serves: only the members that this project calls.
 */
package org.ksoap2.serialization;

/**
 * An object whose properties are sent one after another.
 */
public interface KvmSerializable {

	Object getProperty(int index);

	int getPropertyCount();
}
