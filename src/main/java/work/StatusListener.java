/*
 * Two-method callback that receives either a result object or a Throwable.
 */
package work;

public interface StatusListener {

    void onSuccess(Object obj);

    void onFailure(Throwable t);
}
