package pelbero.reader2;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings by path: each path has an accessor that reads and writes it, and the value last seen.
 */
public class ParamTable
{
    public interface ValueAccessor
    {
        /** the current value; value is the one last seen */
        Object get(Object value) throws BusyException;

        /** writes value and returns the value to keep */
        Object set(Object value) throws BusyException;
    }

    public interface ReaderHandle
    {
    }

    /** a setting held in the table only */
    public class BaseAccessor implements ValueAccessor
    {
        public Object get(Object value)
        {
            return value;
        }

        public Object set(Object value)
        {
            return value;
        }
    }

    private final Map<String, ValueAccessor> accessors = new HashMap<String, ValueAccessor>();
    private final Map<String, Object> values = new HashMap<String, Object>();

    protected void register(String path, ValueAccessor accessor)
    {
        // Registering a path again replaces its accessor but keeps its last value.
        accessors.put(path, accessor);
    }

    private ValueAccessor accessor(String path) throws BusyException
    {
        ValueAccessor accessor = accessors.get(path);
        if (accessor == null)
        {
            // For an unknown path nothing is read or stored.
            throw new BusyException("unknown path " + path);
        }
        return accessor;
    }

    public Object readPath(String path) throws BusyException
    {
        // The accessor gets the last stored value, and its result is stored. For a BaseAccessor
        // path that was never written, this reads null.
        Object value = accessor(path).get(values.get(path));
        values.put(path, value);
        return value;
    }

    public void writePath(String path, Object value) throws BusyException
    {
        // Stores what set returns, which may differ from the value passed.
        values.put(path, accessor(path).set(value));
    }
}
