package app.linkage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.LoaderClassPath;
import jdk.internal.org.objectweb.asm.ClassReader;
import jdk.internal.org.objectweb.asm.ClassWriter;
import jdk.internal.org.objectweb.asm.tree.ClassNode;

/**
 * A transformer of one class's bytecode. {@link #run()} reads the target class's bytes into
 * {@link #classNode}, lets {@link #execute()} change it, writes the result and defines it in a
 * class loader of its own beside the loaded class. A transformer changes the class through patches
 * (source put in at the head of a method).
 */
public abstract class ClassTransformer {
    protected final Class targetClass;
    protected ClassNode classNode;

    public ClassTransformer(Class targetClass) {
        this.targetClass = targetClass;
    }

    public ClassTransformer(Binding key) {
        this(key.getType());
    }

    public abstract void execute();

    /** Transforms the target class and returns the transformed class. */
    public Class run() {
        try (InputStream in = targetClass.getResourceAsStream("/" + targetClass.getName().replace('.', '/') + ".class")) {
            classNode = read(in.readAllBytes());
        } catch (IOException e) {
            throw new ReflectiveException(e);
        }
        execute();
        byte[] bytes = write();
        return new Loader(targetClass.getClassLoader()).define(targetClass.getName(), bytes);
    }

    /** Puts the patch's source in at the head of the method that the patch's call ref names. */
    protected void applyPatch(LazyMemberRef ref) {
        if (!ref.isEnabled())
            return;
        String source = ref.describe();
        try {
            ClassPool pool = new ClassPool(true);
            pool.appendClassPath(new LoaderClassPath(targetClass.getClassLoader()));
            CtClass type = pool.makeClass(new ByteArrayInputStream(write()));
            type.getMethod(ref.getOwner().getMemberName(), ref.getOwner().getDescriptor()).insertBefore(source);
            classNode = read(type.toBytecode());
        } catch (Exception e) {
            throw new ReflectiveException(e);
        }
    }

    private static ClassNode read(byte[] bytes) {
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, ClassReader.SKIP_FRAMES);
        return node;
    }

    private byte[] write() {
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES) {
            @Override
            protected ClassLoader getClassLoader() {
                return targetClass.getClassLoader();
            }
        };
        classNode.accept(writer);
        return writer.toByteArray();
    }

    private static final class Loader extends ClassLoader {
        Loader(ClassLoader parent) {
            super(parent);
        }

        Class define(String name, byte[] bytes) {
            return defineClass(name, bytes, 0, bytes.length);
        }
    }
}
