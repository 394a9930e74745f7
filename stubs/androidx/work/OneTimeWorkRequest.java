/*
 * Stand-in for androidx.work's OneTimeWorkRequest: a worker class and its input data.
 */
package androidx.work;

public final class OneTimeWorkRequest {

    private final Class<? extends Worker> workerClass;
    private final Data inputData;

    private OneTimeWorkRequest(Class<? extends Worker> workerClass, Data inputData) {
        this.workerClass = workerClass;
        this.inputData = inputData;
    }

    Worker newWorker() throws ReflectiveOperationException {
        // Needs a public Data-only constructor, unlike androidx.work, which passes Context and
        // WorkerParameters.
        return workerClass.getConstructor(Data.class).newInstance(inputData);
    }

    public static final class Builder {

        private final Class<? extends Worker> workerClass;
        private Data inputData = new Data.Builder().build();

        public Builder(Class<? extends Worker> workerClass) {
            this.workerClass = workerClass;
        }

        public Builder setInputData(Data inputData) {
            this.inputData = inputData;
            return this;
        }

        public OneTimeWorkRequest build() {
            return new OneTimeWorkRequest(workerClass, inputData);
        }
    }
}
