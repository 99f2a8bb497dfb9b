package request.action;

import coil3.request.i;

public interface RequestAction {

    void execute();

    public interface RequestActionFactory {
        /**
         * The default factory builds ImageRequestAction. Companion has no members and only
         * provides a shared instance.
         */
        RequestActionFactory DEFAULT = new ImageRequestAction.ImageRequestActionFactory();
        Companion COMPANION = Companion.INSTANCE;

        RequestAction create(RequestCallbacks target, i request);

        final class Companion {
            public static final Companion INSTANCE = new Companion();
        }
    }
}
