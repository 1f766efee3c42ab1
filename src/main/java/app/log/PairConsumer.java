/*
 * Callback interface that receives two Element values in a single call.
 */
package app.log;

import app.model.Element;

public interface PairConsumer {


    public void accept(Element first, Element second);
}
