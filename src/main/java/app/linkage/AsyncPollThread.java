package app.linkage;

class AsyncPollThread extends Thread {

    final MainService owner;

    AsyncPollThread(final MainService owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Polls about every millisecond until the core is ready. The handler is ticked unless the
        // client is blocked, and it is cleared once finished.
        while (!ClientCore.instance.isReady()) {
            try {
                Thread.sleep(1L);
                if (MainService.readHandler(owner) != null && !Client.getPlayer().isBlocked()) {
                    MainService.readHandler(owner).tick();
                    if (MainService.readHandler(owner).isFinished()) {
                        MainService.assignHandler(owner, null);
                    }
                }
            }
            catch (Exception ignored) {}
        }
        // Runs only after the loop ends.
        MainService.instance = null;
    }
}
