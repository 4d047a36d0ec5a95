package app.linkage;

/** One level of the stencil stack: the stencil function and operations it draws with. */
public class StencilSettings {
    final StencilState state;
    final int func;
    final int ref;
    final int mask;
    final int failOp;
    final int depthFailOp;
    final int passOp;

    StencilSettings(StencilState state, int func, int ref, int mask, int failOp, int depthFailOp, int passOp) {
        this.state = state;
        this.func = func;
        this.ref = ref;
        this.mask = mask;
        this.failOp = failOp;
        this.depthFailOp = depthFailOp;
        this.passOp = passOp;
    }

    public void apply() {
        state.applyState(this);
    }
}
