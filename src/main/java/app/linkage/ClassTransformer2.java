package app.linkage;

import jdk.internal.org.objectweb.asm.tree.ClassNode;
import jdk.internal.org.objectweb.asm.tree.InsnList;
import jdk.internal.org.objectweb.asm.tree.MethodNode;

/**
 * Interface for ASM-based class transformation
 */
public interface ClassTransformer2 {
    /**
     * Gets whether this transformation is required
     * @return true if this transformation must be applied, false if optional
     */
    boolean isRequired();

    /**
     * Gets the name of the method to modify
     * @return The method name to be modified
     */
    String getTargetName();

    /**
     * Gets the method descriptor (signature)
     * @return The method descriptor string
     */
    String getDescriptor();

    /**
     * Gets a transformer for a specific class
     * @param clazz The class to transform
     * @return A ClassTransformer2 for the specified class
     */
    ClassTransformer2 forClass(Class clazz);

    /**
     * Gets instructions to insert at method start
     * @return InsnList containing instructions for method start
     */
    InsnList getHeadInstructions();

    /**
     * Applies transformations to a method
     * @param classNode ClassNode for the transformed method
     * @param method MethodNode for the transformed method
     */
    void transform(ClassNode classNode, MethodNode method);

    /**
     * Gets instructions to insert at method end
     * @return InsnList containing instructions for method end
     */
    InsnList getTailInstructions();
}
