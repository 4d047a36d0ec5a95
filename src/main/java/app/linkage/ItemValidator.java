package app.linkage;

/** Which stacks the inventory refill moves into the hotbar: potions, and mushroom stews when asked. */
public final class ItemValidator {
    private static final int MUSHROOM_STEW = 282;

    private ItemValidator() {
    }

    public static boolean isValid(ReflectiveWrapper stack, boolean stews) {
        if (stack.isNull())
            return false;
        return stack.getItem().hasBinding(Binding.potionItem) || stews && stack.getItem().getId() == MUSHROOM_STEW;
    }
}
