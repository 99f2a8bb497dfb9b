package singleton;

public interface SingletonHolder {

    /**
     * The single shared implementation, reached through INSTANCE. It holds no state.
     */
    final class SingletonImpl implements SingletonHolder {

        public static final SingletonImpl INSTANCE = new SingletonImpl();
    }
}
