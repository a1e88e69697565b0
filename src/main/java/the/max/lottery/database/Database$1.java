package the.max.lottery.database;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

class Database$1 extends Object implements Runnable {
   final Database database;

   private final String query;
   private final boolean error;

   Database$1(Database database, String query, boolean duplicate) {
      this.database = database;
      this.query = query;
      this.error = duplicate;
   }

   @Override
   public void run() {
      // The variant flag is always false here; only the stored error flag varies per task.
      invokeSite((Database) ReflectionBridge.getField(this, 991390202),
                 (String) ReflectionBridge.getField(this, -1010275843),
                 false,
                 (Boolean) ReflectionBridge.getField(this, -772838916));
   }

   // Bootstrap: resolves the target method from its base-32 id and binds it to a constant call site.
   private static Object NJ(Object lookup, Object name, Object type) {
      try {
         // Never runs; it only lets the catch clause name ClassNotFoundException, which Java
         // rejects for a checked exception the try block cannot throw.
         if (false) {
            throw (ClassNotFoundException) null;
         }
         // The call-site name is read as a base-32 integer id, so names must be valid radix-32
         // text or parsing fails.
         return new ConstantCallSite(((MethodHandles.Lookup) lookup).unreflect(
               ReflectionBridge.resolveMethod(Integer.valueOf((String) name, 32))).asType((MethodType) type));
      } catch (ClassNotFoundException | IllegalAccessException exception) {
         throw new BootstrapMethodError(exception);
      }
   }

   private static Database.Result invokeSite(Object database, Object query, boolean variant, boolean error) {
      CallLinkage linked = CallLinkage.cells.get(0);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(),
                  MethodHandles.lookup(), "-1qr5fp", siteType()), null);
         } catch (LinkageError linkageError) {
            linked = CallLinkage.keep(0, null, linkageError);
         }
      }

      try {
         // invokeExact needs the static argument types to match siteType exactly: Object, Object,
         // boolean, boolean, returning Database.Result.
         return (Database.Result)((CallSite)linked.get()).getTarget().invokeExact(database, query, variant, error);
      } catch (Throwable throwable) {
         throw CallLinkage.pass(throwable);
      }
   }

   private static MethodHandle bootstrapHandle() {
      CallLinkage linked = CallLinkage.cells.get(1);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(1, MethodHandles.lookup().findStatic(
                  Database$1.class, "NJ", bootstrapType()), null);
         } catch (ReflectiveOperationException exception) {
            linked = CallLinkage.keep(1, null, CallLinkage.failure(exception));
         } catch (LinkageError linkageError) {
            linked = CallLinkage.keep(1, null, linkageError);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      Class[] parameters = new Class[]{Object.class, Object.class, Object.class};
      return MethodType.methodType(Object.class, (Class[])parameters);
   }

   private static MethodType siteType() {
      Class[] parameters = new Class[]{Object.class, Object.class, Boolean.TYPE, Boolean.TYPE};
      return MethodType.methodType(Database.Result.class, (Class[])parameters);
   }

   private static final class CallLinkage {
      /**
       * Cell 0 holds the linked call site and cell 1 the bootstrap handle; each is resolved at
       * most once.
       */
      static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray(2);
      final Object value;
      final LinkageError error;

      CallLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallLinkage keep(int cell, Object value, LinkageError error) {
         // Only the first writer wins the cell, so racing threads all return the same stored
         // entry, and a cached failure is rethrown on every later use instead of retrying.
         cells.compareAndSet(cell, (CallLinkage)null, new CallLinkage(value, error));
         return (CallLinkage)cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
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

      static LinkageError failure(ReflectiveOperationException thrown) {
         // A linkage error already carried as the cause is reused as is; otherwise the most
         // specific matching error is built, with later checks overriding earlier ones.
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
            Object error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
               error = new IllegalAccessError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(thrown.getMessage());
            }

            ((LinkageError)error).initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return (LinkageError)error;
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            // Requires a Lookup first parameter and at least two parameters; identity on
            // arguments[2] casts the result to that class.
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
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
       * Rethrows any throwable, checked ones included, without wrapping; the declared return type
       * only lets callers write "throw pass(...)".
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
