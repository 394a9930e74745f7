/*
 * Stand-in for androidx.work's Worker: does its work once with the request's input data.
 */
package androidx.work;

public abstract class Worker {

    private final Data inputData;

    public Worker(Data inputData) {
        this.inputData = inputData;
    }

    public final Data getInputData() {
        return inputData;
    }

    public abstract void doWork();
}
