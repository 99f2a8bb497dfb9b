package request.action;

import coil3.request.d;
import coil3.request.i;
import coil3.request.p;

import kotlin.NoWhenBranchMatchedException;

/**
 * Fires at most one target callback per execute call, chosen by the runtime type of request.
 */
public final class ImageRequestAction implements RequestAction {
    public final RequestCallbacks target;
    public final i request;

    public ImageRequestAction(RequestCallbacks target, i request) {
        this.target = target;
        this.request = request;
    }

    @Override
    public void execute() {
        i current = this.request;
        // Type p goes to onSuccess and type d goes to onError. Any other type throws
        // NoWhenBranchMatchedException.
        if (current instanceof p) {
            this.target.onSuccess(((p) current).b());
            return;
        }
        if (!(current instanceof d)) {
            throw new NoWhenBranchMatchedException();
        }

        this.target.onError(((d) current).a());
    }

    public static final class ImageRequestActionFactory implements RequestActionFactory {
        @Override
        public RequestAction create(RequestCallbacks target, i request) {
            return new ImageRequestAction(target, request);
        }
    }
}
