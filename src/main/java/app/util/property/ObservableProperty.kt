/*
 * Stores one untyped value as a property delegate and lets subclasses veto or react to writes.
 * setValue calls beforeChange first, stores the value only if that returns true, and then calls
 * afterChange with the old and new values.
 */
package app.util.property

import kotlin.reflect.KProperty

abstract class ObservableProperty(initialValue: Any?) : PropertyDelegate {
    private var value: Any? = initialValue

    override fun getValue(thisRef: Any?, property: KProperty<*>): Any? = value

    open fun beforeChange(property: KProperty<*>, oldValue: Any?, newValue: Any?): Boolean = true

    open fun afterChange(property: KProperty<*>, oldValue: Any?, newValue: Any?) = Unit

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: Any?) {
        val oldValue = this.value
        if (!beforeChange(property, oldValue, value)) {
            return
        }
        this.value = value
        afterChange(property, oldValue, value)
    }

    override fun toString(): String = "ObservableProperty(value=$value)"
}
