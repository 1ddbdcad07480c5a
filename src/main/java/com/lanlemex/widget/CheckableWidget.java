/*
 * Contract for widgets that accept an OnExtCheckedChangeListener through a single setter.
 */
package com.lanlemex.widget;

public interface CheckableWidget {

	void setOnExtCheckedChangeListener(OnExtCheckedChangeListener l);

}
