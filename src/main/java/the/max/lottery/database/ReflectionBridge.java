/*
 * Maps fixed integer ids to QueryTask's three field names and to Database's query(String, boolean,
 * boolean), looking each one up by reflection on every call.
 */
package the.max.lottery.database;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** Resolves the ids that {@link Database.QueryTask} reads its fields and calls its method by. */
final class ReflectionBridge {
    private ReflectionBridge() {
    }

    /**
     * Reads the field declared on the owner's own runtime class after calling setAccessible, so
     * private fields work too. An unknown id throws NoSuchFieldError with the id in decimal.
     */
    static Object getField(Object owner, int id) {
        String name;
        switch (id) {
            case 991390202: name = "database"; break;
            case -1010275843: name = "query"; break;
            case -772838916: name = "error"; break;
            default: throw new NoSuchFieldError(Integer.toString(id));
        }
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw (NoSuchFieldError) new NoSuchFieldError(name).initCause(e);
        }
    }

    static Method resolveMethod(int id) {
        // Only one id is accepted. Any other throws NoSuchMethodError with the id in base 32.
        if (id != -61707769) {
            throw new NoSuchMethodError(Integer.toString(id, 32));
        }
        try {
            return Database.class.getMethod("query", String.class, boolean.class, boolean.class);
        } catch (NoSuchMethodException e) {
            throw new NoSuchMethodError(e.getMessage());
        }
    }
}
