package app.linkage;

/** Runs a start-up task on its poll thread until the core is ready. */
public class MainService {
    static MainService instance;
    private Handler handler;

    public MainService() {
        instance = this;
        new AsyncPollThread(this).start();
    }

    static Handler readHandler(MainService service) {
        return service.handler;
    }

    static void assignHandler(MainService service, Handler handler) {
        service.handler = handler;
    }

    /** A task ticked until it is finished. */
    public interface Handler {
        void tick();

        boolean isFinished();
    }
}
