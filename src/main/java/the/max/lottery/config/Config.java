/*
 * Loads a YAML configuration file for a Bukkit plugin, creating the file when it is missing,
 * optionally merging in defaults from a bundled resource, and writing it back with an indent of
 * two. Config holds the file, plugin and defaults path; reload and save use the inherited
 * load(File) and save(File) of YamlConfiguration directly. Every other outside call goes through a
 * private static helper that links a call site once, via bootstrapCallSite and a numeric id, and
 * caches it in CallSiteLinkage.cells. Each helper owns one cell, so linking succeeds or fails once
 * per helper and the outcome is reused on later calls.
 */
package the.max.lottery.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.logging.Logger;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.configuration.file.YamlConfigurationOptions;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Because the class extends YamlConfiguration, callers read and write values through the inherited
 * get and set methods on whatever reload last loaded; the extra state here only ties that content
 * to one file on disk and one plugin.
 */
public class Config extends YamlConfiguration {
    /**
     * Target file: the result of getDataFolder(plugin) joined with the path given to the
     * constructor, fixed for the lifetime of the object.
     */
    private File file;
    /**
     * Resource path of the bundled defaults, or null when there are none; reload merges defaults
     * only when this is non-null.
     */
    private String defaults;
    /**
     * Plugin passed as the target to getDataFolder, getLogger and getResource.
     */
    private JavaPlugin plugin;

    /**
     * Same as the three-argument constructor with defaults null, so reload only creates and loads
     * the file and never merges defaults or saves.
     */
    public Config(JavaPlugin plugin, String path) {
        this(plugin, path, null);
    }

    public Config(JavaPlugin plugin, String path, String defaults) {
        this.plugin = plugin;
        this.defaults = defaults;
        // The path is resolved against the File returned by getDataFolder, so a path such as
        // "sub/x.yml" puts the file in a subfolder, which reload then creates through
        // getParentFile and createParentDirs.
        this.file = new File(getDataFolder(plugin), path);
        // Loading happens here, so a new Config already holds the file's content, or is empty when
        // loading failed and only a log entry remains.
        reload();
    }

    /**
     * Ensures the file exists, loads it, and, when defaults are set, merges them in and writes the
     * result back. Failures are logged, not thrown, so callers cannot tell a failed reload from a
     * successful one except by the content.
     */
    public void reload() {
        if (!fileExists(this.file)) {
            try {
                // The parent directories are handled first so that the file creation that follows
                // has a directory to go into; the boolean results of both helpers are ignored.
                createParentDirs(getParentFile(this.file));
                createNewFile(this.file);
            } catch (IOException e){
                printStackTrace(e);
                // Builds the log text as the fixed prefix from KeyScheduleThread followed by the
                // file name; the method then carries on and tries to load the file anyway.
                logSevere(getLogger(this.plugin),toStringValue(append((new StringBuilder(KeyScheduleThread.decryptString(""))),getName(this.file))));
            }
        }

        try {
            // Inherited load(File); if the file still does not exist, it throws an IOException,
            // caught below, so a failed creation is logged twice.
            load(this.file);
            if (this.defaults != null) {
                // If the resource helper returns null, the InputStreamReader constructor throws
                // NullPointerException, which neither catch block handles.
                InputStreamReader defConfigStream = new InputStreamReader(getResource(this.plugin, this.defaults));
                // The bundled YAML becomes the defaults, so get calls for keys missing from the
                // file fall back to it.
                setDefaults(loadConfiguration(defConfigStream));
                // With copyDefaults set to true, the save below writes the default keys into the
                // file, so a key added to the bundled resource appears on disk after the next
                // reload.
                copyDefaults(options(), true);
                closeReader(defConfigStream);
                // The merged content is written back only on the defaults path; a Config without
                // defaults never writes during reload.
                save();
            }
        } catch (IOException e) {
            // Reached when load or the save inside it fails to read or write; nothing is rethrown,
            // so the object keeps whatever content it had.
            printStackTrace16(e);
            logSevere17(getLogger18(this.plugin),toStringValue19(append20((new StringBuilder(KeyScheduleThread.decryptString(""))),getName21(this.file))));
        } catch (InvalidConfigurationException e) {
            // Reached when the file's text is not valid YAML; logged with the same
            // prefix-plus-file-name message as the I/O cases.
            printStackTrace22(e);
            logSevere23(getLogger24(this.plugin),toStringValue25(append26((new StringBuilder(KeyScheduleThread.decryptString(""))),getName27(this.file))));
        }
    }

    /**
     * Writes the current content to the file with an indent of two spaces; an IOException is
     * printed and logged with the file name rather than thrown.
     */
    public void save() {
        try {
            // The indent is set on every save, just before the write, so saves made through this
            // method write the file with an indent of two.
            setIndent(options(),2);
            save(this.file);
        } catch (IOException e) {
            printStackTrace29(e);
            logSevere30(getLogger31(this.plugin),toStringValue32(append33((new StringBuilder(KeyScheduleThread.decryptString(""))),getName34(this.file))));
        }
    }

    /**
     * Bootstrap used for every call site in this class: the id string is parsed as a base-32
     * integer, for example "a" gives 10 and "f" gives 15, MemberResolver.findMethod turns that
     * number into a Method, and the lookup unreflects it. asType adapts the handle to the exact
     * type the caller asked for, so the returned ConstantCallSite passes the type check in
     * CallSiteLinkage.site.
     */
    private static Object bootstrapCallSite(Object lookup, Object encodedId, Object type) {
        try {
            return new ConstantCallSite(((MethodHandles.Lookup) lookup).unreflect(MemberResolver.findMethod(Integer.valueOf((String) encodedId, 32))).asType((MethodType) type));
        } catch (IllegalAccessException e) {
            // Wrapped as a LinkageError so that the helper's catch block caches it in the cell
            // like any other linking failure.
            throw new BootstrapMethodError(e);
        }
    }

    /**
     * Returns the folder that the constructor joins with the configured path; linked through cell
     * 0 with id "0" and type (Object)File.
     */
    private static File getDataFolder(Object target) {
        // A null cell means this helper has not been linked yet; after the first attempt the cell
        // holds either the CallSite or the LinkageError.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                // The bootstrap receives this class's lookup, the id and the expected type,
                // matching the (Object,Object,Object) shape that bootstrapType declares.
                Object callSite = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "0", fileType());
                // keep stores the result only if the cell is still empty, so when two threads link
                // at once both continue with the first stored value.
                linked = CallSiteLinkage.keep(0, callSite, null);
            } catch (LinkageError error) {
                // The failure is cached, so every later call to this helper rethrows the same
                // error instead of retrying.
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the call's symbolic type to match the site exactly; the Object
            // argument and the cast to File give (Object)File, the same type fileType supplies.
            return (File) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            // pass rethrows the original throwable unchanged; the throw keyword only tells the
            // compiler the method ends here.
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Returns the handle to bootstrapCallSite, found once and cached in cell 1; every linking
     * helper calls this first, so a failure here makes all of them fail with the same error.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(Config.class, "bootstrapCallSite", bootstrapType());
                linked = CallSiteLinkage.keep(1, handle, null);
            } catch (ReflectiveOperationException error) {
                // A reflective failure such as a missing method is turned into the matching
                // LinkageError by failure, so it can be cached and thrown from get.
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }

        // get throws the cached error if finding the handle failed.
        return (MethodHandle) linked.get();
    }

    /**
     * Type of bootstrapCallSite: three Object parameters and an Object result; findStatic needs it
     * to match exactly.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {Object.class, Object.class, Object.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Call site type for helpers taking one target and returning a File, used by cells 0 and 4.
     */
    private static MethodType fileType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(File.class, parameters);
    }

    /**
     * Decides whether reload must create the file first; cell 2, id "3", type (Object)boolean.
     */
    private static boolean fileExists(Object target) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                Object callSite = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "3", booleanType());
                linked = CallSiteLinkage.keep(2, callSite, null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }

        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Call site type for one-argument helpers with a boolean result, shared by cells 2, 3 and 5.
     */
    private static MethodType booleanType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(boolean.class, parameters);
    }

    /**
     * Called on the parent File before the file itself is created; cell 3, id "4". Its boolean
     * result is discarded by reload.
     */
    private static boolean createParentDirs(Object target) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                Object callSite = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "4", booleanType());
                linked = CallSiteLinkage.keep(3, callSite, null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }

        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Yields the File passed to createParentDirs; cell 4, id "5", reusing the File-returning type
     * of cell 0.
     */
    private static File getParentFile(Object target) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                Object callSite = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "5", fileType());
                linked = CallSiteLinkage.keep(4, callSite, null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }

        try {
            return (File) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Declares IOException so that reload's catch around it compiles; at runtime the exception
     * raised by the linked target arrives there through pass. Cell 5, id "6".
     */
    private static boolean createNewFile(Object target) throws IOException {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                Object callSite = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "6", booleanType());
                linked = CallSiteLinkage.keep(5, callSite, null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }

        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Prints the caught exception's trace for the file-creation failure in reload; cell 6, id "8".
     * Cells 16, 22 and 29 link the same id separately for the other catch blocks.
     */
    private static void printStackTrace(Object target) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                Object callSite = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "8", voidType());
                linked = CallSiteLinkage.keep(6, callSite, null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(6, null, error);
            }
        }

        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Call site type for one-argument helpers with no result, used by the print and close helpers.
     */
    private static MethodType voidType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Writes the built message to the Logger from getLogger after a file-creation failure; cell 7,
     * id "9", with a target and one argument.
     */
    private static void logSevere(Object target, Object argument) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                Object callSite = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "9", voidTwoType());
                linked = CallSiteLinkage.keep(7, callSite, null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(7, null, error);
            }
        }

        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target, argument);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Call site type for two-argument helpers with no result, used by the four log helpers.
     */
    private static MethodType voidTwoType() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Supplies the plugin's Logger for the message in reload's first catch block; cell 8, id "1".
     */
    private static Logger getLogger(Object target) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                Object callSite = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "1", loggerType());
                linked = CallSiteLinkage.keep(8, callSite, null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(8, null, error);
            }
        }

        try {
            return (Logger) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Call site type for helpers that take the plugin and return a java.util.logging Logger.
     */
    private static MethodType loggerType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(Logger.class, parameters);
    }

    /**
     * Turns the StringBuilder returned by append into the String passed to logSevere; cell 9, id
     * "a", which parses to 10.
     */
    private static String toStringValue(Object target) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
        if (linked == null) {
            try {
                Object callSite = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "a", stringType());
                linked = CallSiteLinkage.keep(9, callSite, null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(9, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Call site type for one-argument helpers returning a String, shared by the toStringValue and
     * getName helpers.
     */
    private static MethodType stringType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Adds the file name to the StringBuilder holding the message prefix and returns a
     * StringBuilder for toStringValue; cell 10, id "b", which parses to 11.
     */
    private static StringBuilder append(Object target, Object argument) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
        if (linked == null) {
            try {
                Object callSite = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "b", stringBuilderType());
                linked = CallSiteLinkage.keep(10, callSite, null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(10, null, error);
            }
        }

        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(target, argument);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Call site type for two-argument helpers returning a StringBuilder.
     */
    private static MethodType stringBuilderType() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(StringBuilder.class, parameters);
    }

    /**
     * Supplies the file name that ends the creation-failure message; cell 11, id "7".
     */
    private static String getName(Object target) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(11);
        if (linked == null) {
            try {
                Object callSite = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "7", stringType());
                linked = CallSiteLinkage.keep(11, callSite, null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(11, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Opens the bundled defaults named by the defaults field for reading, with the plugin as
     * target; cell 12, id "2".
     */
    private static InputStream getResource(Object target, Object argument) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(12);
        if (linked == null) {
            try {
                Object callSite = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "2", streamType());
                linked = CallSiteLinkage.keep(12, callSite, null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(12, null, error);
            }
        }

        try {
            return (InputStream) ((CallSite) linked.get()).getTarget().invokeExact(target, argument);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Call site type for the resource helper: a target and a path, returning an InputStream.
     */
    private static MethodType streamType() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(InputStream.class, parameters);
    }

    /**
     * Builds a separate YamlConfiguration from the reader over the bundled defaults, which reload
     * then passes to setDefaults; cell 13, id "c".
     */
    private static YamlConfiguration loadConfiguration(Object target) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(13);
        if (linked == null) {
            try {
                Object callSite = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "c", yamlType());
                linked = CallSiteLinkage.keep(13, callSite, null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(13, null, error);
            }
        }

        try {
            return (YamlConfiguration) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodType yamlType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(YamlConfiguration.class, parameters);
    }

    /**
     * Called with true on options() so that the following save writes default keys into the file;
     * cell 14, id "d". The second parameter stays a primitive boolean so the call matches
     * optionsBoolType exactly.
     */
    private static YamlConfigurationOptions copyDefaults(Object target, boolean value) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(14);
        if (linked == null) {
            try {
                Object callSite = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "d", optionsBoolType());
                linked = CallSiteLinkage.keep(14, callSite, null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(14, null, error);
            }
        }

        try {
            return (YamlConfigurationOptions) ((CallSite) linked.get()).getTarget().invokeExact(target, value);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Call site type (Object,boolean)YamlConfigurationOptions; a boxed Boolean parameter here
     * would no longer match the invokeExact call in copyDefaults.
     */
    private static MethodType optionsBoolType() {
        Class<?>[] parameters = {Object.class, boolean.class};
        return MethodType.methodType(YamlConfigurationOptions.class, parameters);
    }

    /**
     * Closes the reader over the bundled defaults once its content has been parsed; cell 15, id
     * "f", which parses to 15.
     */
    private static void closeReader(Object target) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(15);
        if (linked == null) {
            try {
                Object callSite = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "f", voidType());
                linked = CallSiteLinkage.keep(15, callSite, null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(15, null, error);
            }
        }

        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Prints the stack trace in reload's IOException catch; same id "8" as printStackTrace, but
     * with its own cell 16, so it links and can fail independently.
     */
    private static void printStackTrace16(Object target) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(16);
        if (linked == null) {
            try {
                Object callSite = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "8", voidType());
                linked = CallSiteLinkage.keep(16, callSite, null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(16, null, error);
            }
        }

        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Logs the IOException message from reload's second catch block; cell 17, id "9".
     */
    private static void logSevere17(Object target, Object argument) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(17);
        if (linked == null) {
            try {
                Object callSite = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "9", voidTwoType());
                linked = CallSiteLinkage.keep(17, callSite, null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(17, null, error);
            }
        }

        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target, argument);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Logger for reload's IOException catch; cell 18, id "1".
     */
    private static Logger getLogger18(Object target) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(18);
        if (linked == null) {
            try {
                Object callSite = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "1", loggerType());
                linked = CallSiteLinkage.keep(18, callSite, null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(18, null, error);
            }
        }

        try {
            return (Logger) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Converts the message builder for reload's IOException catch into a String; cell 19, id "a".
     */
    private static String toStringValue19(Object target) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(19);
        if (linked == null) {
            try {
                Object callSite = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "a", stringType());
                linked = CallSiteLinkage.keep(19, callSite, null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(19, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Adds the file name to the message in reload's IOException catch; cell 20, id "b".
     */
    private static StringBuilder append20(Object target, Object argument) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(20);
        if (linked == null) {
            try {
                Object callSite = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "b", stringBuilderType());
                linked = CallSiteLinkage.keep(20, callSite, null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(20, null, error);
            }
        }

        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(target, argument);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * File name for reload's IOException message; cell 21, id "7".
     */
    private static String getName21(Object target) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(21);
        if (linked == null) {
            try {
                Object callSite = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "7", stringType());
                linked = CallSiteLinkage.keep(21, callSite, null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(21, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Prints the stack trace when the file's YAML is invalid; cell 22, id "8".
     */
    private static void printStackTrace22(Object target) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(22);
        if (linked == null) {
            try {
                Object callSite = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "8", voidType());
                linked = CallSiteLinkage.keep(22, callSite, null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(22, null, error);
            }
        }

        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Logs the message for invalid YAML; cell 23, id "9".
     */
    private static void logSevere23(Object target, Object argument) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(23);
        if (linked == null) {
            try {
                Object callSite = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "9", voidTwoType());
                linked = CallSiteLinkage.keep(23, callSite, null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(23, null, error);
            }
        }

        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target, argument);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Logger for the invalid-YAML branch; cell 24, id "1".
     */
    private static Logger getLogger24(Object target) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(24);
        if (linked == null) {
            try {
                Object callSite = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "1", loggerType());
                linked = CallSiteLinkage.keep(24, callSite, null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(24, null, error);
            }
        }

        try {
            return (Logger) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * String conversion for the invalid-YAML message; cell 25, id "a".
     */
    private static String toStringValue25(Object target) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(25);
        if (linked == null) {
            try {
                Object callSite = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "a", stringType());
                linked = CallSiteLinkage.keep(25, callSite, null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(25, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Adds the file name to the invalid-YAML message; cell 26, id "b".
     */
    private static StringBuilder append26(Object target, Object argument) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(26);
        if (linked == null) {
            try {
                Object callSite = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "b", stringBuilderType());
                linked = CallSiteLinkage.keep(26, callSite, null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(26, null, error);
            }
        }

        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(target, argument);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * File name for the invalid-YAML message; cell 27, id "7".
     */
    private static String getName27(Object target) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(27);
        if (linked == null) {
            try {
                Object callSite = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "7", stringType());
                linked = CallSiteLinkage.keep(27, callSite, null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(27, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Applied to options() with 2 before each write in save; cell 28, id "e", which parses to 14.
     * The int stays primitive to match optionsIntType exactly.
     */
    private static YamlConfigurationOptions setIndent(Object target, int value) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(28);
        if (linked == null) {
            try {
                Object callSite = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "e", optionsIntType());
                linked = CallSiteLinkage.keep(28, callSite, null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(28, null, error);
            }
        }

        try {
            return (YamlConfigurationOptions) ((CallSite) linked.get()).getTarget().invokeExact(target, value);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Call site type (Object,int)YamlConfigurationOptions for the indent helper.
     */
    private static MethodType optionsIntType() {
        Class<?>[] parameters = {Object.class, int.class};
        return MethodType.methodType(YamlConfigurationOptions.class, parameters);
    }

    /**
     * Prints the stack trace when save cannot write the file; cell 29, id "8".
     */
    private static void printStackTrace29(Object target) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(29);
        if (linked == null) {
            try {
                Object callSite = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "8", voidType());
                linked = CallSiteLinkage.keep(29, callSite, null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(29, null, error);
            }
        }

        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Logs save's failure message; cell 30, id "9".
     */
    private static void logSevere30(Object target, Object argument) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(30);
        if (linked == null) {
            try {
                Object callSite = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "9", voidTwoType());
                linked = CallSiteLinkage.keep(30, callSite, null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(30, null, error);
            }
        }

        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target, argument);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Logger for save's failure message; cell 31, id "1".
     */
    private static Logger getLogger31(Object target) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(31);
        if (linked == null) {
            try {
                Object callSite = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "1", loggerType());
                linked = CallSiteLinkage.keep(31, callSite, null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(31, null, error);
            }
        }

        try {
            return (Logger) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * String conversion for save's failure message; cell 32, id "a".
     */
    private static String toStringValue32(Object target) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(32);
        if (linked == null) {
            try {
                Object callSite = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "a", stringType());
                linked = CallSiteLinkage.keep(32, callSite, null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(32, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Adds the file name to save's failure message; cell 33, id "b".
     */
    private static StringBuilder append33(Object target, Object argument) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(33);
        if (linked == null) {
            try {
                Object callSite = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "b", stringBuilderType());
                linked = CallSiteLinkage.keep(33, callSite, null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(33, null, error);
            }
        }

        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(target, argument);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * File name for save's failure message; cell 34, the last index of the 35-slot array.
     */
    private static String getName34(Object target) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(34);
        if (linked == null) {
            try {
                Object callSite = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "7", stringType());
                linked = CallSiteLinkage.keep(34, callSite, null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(34, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * One cached linking outcome: a linked value or the LinkageError raised while linking, never
     * replaced once stored. The static array holds one of these per helper, indexed 0 to 34; each
     * index is used by exactly one method of Config.
     */
    private static final class CallSiteLinkage {
        /**
         * Sized 35 because cells 0 to 34 are each claimed by one helper; a new helper needs a new
         * index and a larger array.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(35);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null means only the first outcome stored in a cell is kept; reading
         * the cell back afterwards returns the stored outcome even when this caller's was
         * discarded.
         */
        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * Lets a cached failure act like the original: every helper call on a failed cell throws
         * the same LinkageError instance.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Runs a bootstrap with the lookup, id and expected type, then checks that the result is a
         * CallSite whose target type equals arguments[2], the requested MethodType. Errors,
         * including BootstrapMethodError from bootstrapCallSite, pass through unchanged; any other
         * throwable, such as an asType failure, is wrapped in BootstrapMethodError, so it is still
         * a LinkageError that callers cache.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    // Thrown inside the try, so the catch below turns it into a
                    // BootstrapMethodError.
                    throw new ClassCastException();
                } else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Variant for bootstraps that produce a plain value: it requires at least two parameters,
         * the first being a Lookup, then passes the bootstrap's result through an identity handle
         * of the class in arguments[2], which converts it to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Converts a reflective exception into the LinkageError that linking would raise: a
         * LinkageError cause is returned as is; otherwise IllegalAccessException maps to
         * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
         * NoSuchFieldError, and anything else to IncompatibleClassChangeError. These exception
         * types do not overlap, so at most one of the three checks replaces the default.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            } else {
                LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }

                // The cause is the exception's own cause when it has one, otherwise the exception
                // itself, so the reflective detail stays in the stack trace.
                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return error;
            }
        }

        // Rethrows any throwable without the compiler requiring it to be declared.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The cast to T is erased at runtime, so the throwable leaves exactly as caught; for
            // example an IOException from createNewFile's target reaches the catch block in
            // reload.
            throw (T) thrown;
        }
    }
}
