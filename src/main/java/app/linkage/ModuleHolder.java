package app.linkage;

/** Holds one module for a map view. */
class ModuleHolder {
    private final Module2 module;

    ModuleHolder(Module2 module) {
        this.module = module;
    }

    Module2 getModule() {
        return module;
    }
}
