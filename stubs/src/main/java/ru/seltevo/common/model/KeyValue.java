/* Stand-in for the billing host: a key with a value, shown as its value. */
package ru.seltevo.common.model;

public class KeyValue<K, V>
{
    private final K key;
    private final V value;

    public KeyValue( K key, V value )
    {
        this.key = key;
        this.value = value;
    }

    public K getKey()
    {
        return key;
    }

    @Override
    public String toString()
    {
        return String.valueOf( value );
    }
}
