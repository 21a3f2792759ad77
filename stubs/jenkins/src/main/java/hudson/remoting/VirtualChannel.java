// Stand-in for Jenkins remoting: the channel to a node; here the built-in node, so calls run in this JVM.
package hudson.remoting;

public class VirtualChannel {
    public <V, T extends Throwable> V call(Callable<V, T> callable) throws T {
        return callable.call();
    }
}
