/*
 * A stand-in for the small Java VM that hosts this class library; that VM can't be had here.
 * It runs the library's real compiled classes on this machine's JVM: it loads them and the
 * application's classes itself, renamed out of java.* with ASM, answers their natives, and runs
 * the application's main on the VM's main thread.
 */
package vmstub;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.SimpleRemapper;

/**
 * One run of the VM: the class loader of the library and the application, and the VM's state.
 * The natives of the loaded classes call its methods of the same names.
 */
public class Vm extends URLClassLoader implements Opcodes {

    static final String THREAD = "vmlib.java.lang.Thread";
    static final String QUEUE = "vmlib.java.lang.ref.ReferenceQueue";
    static final String REFERENCE = "vmlib.java.lang.ref.Reference";

    // The host JVM keeps its own java.* classes, so the library's get a name outside java.*.
    static final SimpleRemapper RENAMES = new SimpleRemapper(Map.of(
        "java/lang/Thread", "vmlib/java/lang/Thread",
        "java/lang/ref/ReferenceQueue", "vmlib/java/lang/ref/ReferenceQueue",
        "java/lang/ref/Reference", "vmlib/java/lang/ref/Reference"));

    // The most VM threads alive at once, the main thread included.
    final int maxThreads = Integer.getInteger("vm.maxThreads", 8);

    // The host thread of each started Thread, at the index of its id.
    final List<VmThread> threads = new Vector<VmThread>();

    // The class of each moved static initializer, at the number that clinitWrapper gets.
    final List<String> clinits = new Vector<String>();

    int alive;

    Vm(String appDir) throws IOException {
        super(new URL[] {new File(System.getProperty("vm.lib", "target/classes")).toURI().toURL(),
            new File(appDir).toURI().toURL()}, Vm.class.getClassLoader());
    }

    /**
     * Starts the VM on an application: the folder of its classes, its main class, then its
     * arguments. Where main throws, prints that and exits non-zero.
     */
    public static void main(String[] args) throws Exception {
        Throwable t = run(args[0], args[1], Arrays.copyOfRange(args, 2, args.length));
        if (t != null) {
            t.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Runs an application's main on the main thread of a fresh VM, and returns once that thread
     * has ended.
     *
     * @return what main threw, or null
     */
    public static Throwable run(String appDir, String mainClass, String[] args) throws Exception {
        Vm vm = new Vm(appDir);
        Constructor<?> c = vm.loadClass(THREAD).getDeclaredConstructor(int.class);
        c.setAccessible(true);
        // The main thread has NORM_PRIORITY.
        VmThread main = vm.new VmThread(c.newInstance(5),
            vm.loadClass(mainClass).getMethod("main", String[].class), new Object[] {args});
        vm.register(main);
        main.start();
        main.join();
        return main.thrown;
    }

    /** Loads the library's and the application's classes itself, the rest from the host. */
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            URL url = c != null || name.startsWith("java.") || name.startsWith("vmstub.") ? null
                : findResource(name.replaceFirst("^vmlib\\.", "").replace('.', '/') + ".class");
            if (url == null) {
                return c != null ? c : super.loadClass(name, resolve);
            }
            try (InputStream in = url.openStream()) {
                ClassWriter w = new ClassWriter(ClassWriter.COMPUTE_MAXS);
                new ClassReader(in).accept(new ClassRemapper(new Rewriter(w), RENAMES), 0);
                byte[] b = w.toByteArray();
                return defineClass(name, b, 0, b.length);
            } catch (IOException e) {
                throw new ClassNotFoundException(name, e);
            }
        }
    }

    /** Gives natives a body that calls this VM, and puts static initializers behind clinitWrapper. */
    class Rewriter extends ClassVisitor {
        String owner;
        boolean isInterface;
        int clinit = -1;

        Rewriter(ClassVisitor next) {
            super(ASM9, next);
        }

        public void visit(int version, int access, String name, String sig, String sup, String[] itfs) {
            owner = name;
            isInterface = (access & ACC_INTERFACE) != 0;
            super.visit(version, access, name, sig, sup, itfs);
        }

        public FieldVisitor visitField(int access, String name, String desc, String sig, Object value) {
            // Only <clinit> may write a static final field, and its body moves to another method.
            // Where a class has no static initializer, the flag changes nothing that runs.
            if (!isInterface && (access & ACC_STATIC) != 0) {
                access &= ~ACC_FINAL;
            }
            return super.visitField(access, name, desc, sig, value);
        }

        public MethodVisitor visitMethod(int access, String name, String desc, String sig, String[] exc) {
            if (name.equals("<clinit>") && !isInterface) {
                clinit = clinits.size();
                clinits.add(owner.replace('/', '.'));
                return super.visitMethod(ACC_PRIVATE | ACC_STATIC, "$clinit", desc, sig, exc);
            }
            if ((access & ACC_NATIVE) == 0) {
                return super.visitMethod(access, name, desc, sig, exc);
            }
            // The body: ((Vm) Owner.class.getClassLoader()).name(this, args...), where every
            // reference type is passed as Object, since the VM is compiled apart from the library.
            MethodVisitor mv = super.visitMethod(access & ~ACC_NATIVE, name, desc, sig, exc);
            mv.visitCode();
            mv.visitLdcInsn(Type.getObjectType(owner));
            mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Class", "getClassLoader", "()Ljava/lang/ClassLoader;", false);
            mv.visitTypeInsn(CHECKCAST, "vmstub/Vm");
            StringBuffer vmDesc = new StringBuffer("(");
            int slot = 0;
            if ((access & ACC_STATIC) == 0) {
                mv.visitVarInsn(ALOAD, slot++);
                vmDesc.append("Ljava/lang/Object;");
            }
            for (Type t : Type.getArgumentTypes(desc)) {
                mv.visitVarInsn(t.getOpcode(ILOAD), slot);
                slot += t.getSize();
                vmDesc.append(asObject(t));
            }
            Type result = Type.getReturnType(desc);
            mv.visitMethodInsn(INVOKEVIRTUAL, "vmstub/Vm", name, vmDesc.append(')').append(asObject(result)).toString(), false);
            if (result.getSort() >= Type.ARRAY) {
                mv.visitTypeInsn(CHECKCAST, result.getInternalName());
            }
            mv.visitInsn(result.getOpcode(IRETURN));
            mv.visitMaxs(0, 0);
            mv.visitEnd();
            return null;
        }

        public void visitEnd() {
            if (clinit >= 0) {
                MethodVisitor mv = super.visitMethod(ACC_STATIC, "<clinit>", "()V", null, null);
                mv.visitCode();
                mv.visitLdcInsn(clinit);
                mv.visitMethodInsn(INVOKESTATIC, "vmlib/java/lang/Thread", "clinitWrapper", "(I)V", false);
                mv.visitInsn(RETURN);
                mv.visitMaxs(0, 0);
                mv.visitEnd();
            }
            super.visitEnd();
        }
    }

    static String asObject(Type t) {
        return t.getSort() >= Type.ARRAY ? "Ljava/lang/Object;" : t.getDescriptor();
    }

    /** A VM thread, on a host daemon thread that enters the library through callWrapper. */
    class VmThread extends Thread {
        final Object thread;
        final Method work;
        final Object[] args;
        int breaks;
        // Set when a reference is enqueued on the queue this thread waits on.
        boolean signalled;
        Throwable thrown;

        VmThread(Object thread, Method work, Object[] args) {
            this.thread = thread;
            this.work = work;
            this.args = args;
            setDaemon(true);
        }

        public void run() {
            try {
                call(method(THREAD, "callWrapper"), null);
            } catch (Throwable t) {
                thrown = t;
            }
        }
    }

    // Calls m, handing on what it throws as it is.
    static Object call(Method m, Object target, Object... args) throws Throwable {
        try {
            return m.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    Method method(String cls, String name, Class<?>... params) throws Exception {
        Method m = loadClass(cls).getDeclaredMethod(name, params);
        m.setAccessible(true);
        return m;
    }

    Field field(String cls, String name) throws Exception {
        Field f = loadClass(cls).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    // Gives the thread a fresh id and counts it alive.
    synchronized void register(VmThread t) throws Exception {
        field(THREAD, "id").setInt(t.thread, threads.size());
        threads.add(t);
        alive++;
    }

    // The host thread of a Thread that is alive, else null.
    VmThread host(Object thread) throws Exception {
        int id = thread == null ? -1 : field(THREAD, "id").getInt(thread);
        return id < 0 ? null : threads.get(id);
    }

    static VmThread current() {
        return (VmThread) Thread.currentThread();
    }

    // Natives of java.lang.Thread, public for the library's classes, which are in another package.

    public synchronized int activeCount() {
        return alive;
    }

    public Object currentThread() {
        return current().thread;
    }

    public synchronized int startNative(Object thread) throws Exception {
        if (alive >= maxThreads) {
            return -1;
        }
        VmThread t = new VmThread(thread, method(THREAD, "runWrapper"), new Object[0]);
        t.setPriority(field(THREAD, "priority").getInt(thread));
        register(t);
        try {
            t.start();
        } catch (OutOfMemoryError e) {
            // The host cannot create the thread, so it is not started.
            field(THREAD, "id").setInt(thread, -1);
            alive--;
            return -2;
        }
        return 0;
    }

    public synchronized void setPriorityNative(Object thread, int priority) throws Exception {
        VmThread t = host(thread);
        if (t != null) {
            t.setPriority(priority);
        }
    }

    public void interruptNative(Object thread) throws Exception {
        VmThread t = host(thread);
        if (t != null) {
            t.interrupt();
        }
    }

    public void opSleep(long millis) throws InterruptedException {
        Thread.sleep(millis);
    }

    public void opYield() {
        Thread.yield();
    }

    public void execClinit(int n) throws Throwable {
        call(method(clinits.get(n), "$clinit"), null);
    }

    public void storeException(Object t) {
        current().thrown = (Throwable) t;
    }

    // The first call runs the thread's work, the next one ends the thread.
    public void breakRun() throws Throwable {
        VmThread t = current();
        if (t.breaks++ == 0) {
            call(t.work, t.thread, t.args);
        } else {
            synchronized (this) {
                // THREAD_ENDED_ID
                field(THREAD, "id").setInt(t.thread, -2);
                alive--;
            }
        }
    }

    // Natives of java.lang.ref.ReferenceQueue; the queue is head and the next links, first in,
    // first out.

    public synchronized boolean enqueue(Object reference) throws Exception {
        Object queue = field(REFERENCE, "queue").get(reference);
        Field head = field(QUEUE, "head");
        Field next = field(REFERENCE, "next");
        Object last = null;
        for (Object r = head.get(queue); r != null; r = next.get(r)) {
            if (r == reference) {
                return false;
            }
            last = r;
        }
        if (last == null) {
            head.set(queue, reference);
        } else {
            next.set(last, reference);
        }
        VmThread waiting = waiting(queue);
        if (waiting != null) {
            waiting.signalled = true;
            notifyAll();
        }
        return true;
    }

    public synchronized Object poll(Object queue) throws Exception {
        // The waiting thread is about to see all that is in the queue now: only what is enqueued
        // after this poll must wake it.
        VmThread waiting = waiting(queue);
        if (waiting == Thread.currentThread()) {
            waiting.signalled = false;
        }
        Field head = field(QUEUE, "head");
        Field next = field(REFERENCE, "next");
        Object r = head.get(queue);
        if (r != null) {
            head.set(queue, next.get(r));
            next.set(r, null);
        }
        return r;
    }

    // The host thread of the queue's waitingThread, or null.
    VmThread waiting(Object queue) throws Exception {
        return host(field(QUEUE, "waitingThread").get(queue));
    }

    public synchronized void waitForReference(long timeout) throws InterruptedException {
        VmThread t = current();
        long end = System.currentTimeMillis() + timeout;
        while (!t.signalled) {
            long left = end - System.currentTimeMillis();
            if (timeout != 0 && left <= 0) {
                return;
            }
            wait(timeout == 0 ? 0 : left);
        }
        t.signalled = false;
    }

    /**
     * The garbage collector's part: hands a reference to ReferenceQueue.enqueue, as the VM's
     * collector does when the reference is to be enqueued.
     *
     * @return what enqueue returned: false where the reference is already in its queue
     */
    public static boolean collect(Object reference) throws Exception {
        Vm vm = (Vm) reference.getClass().getClassLoader();
        return (Boolean) vm.method(QUEUE, "enqueue", vm.loadClass(REFERENCE)).invoke(null, reference);
    }
}
