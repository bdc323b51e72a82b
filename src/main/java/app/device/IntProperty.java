/*
 * Abstract int getter/setter pair that subclasses implement with their own storage.
 */
package app.device;

public abstract class IntProperty
{
    public abstract int getValue();
    public abstract void setValue(int value);
}
