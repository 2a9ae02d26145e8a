package testsupport;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

/**
 * Host support: runs a test on the app's QA build, the same classes under the package name
 * com.garrotor.droid.qa.journalcourier. Robolectric takes that build's manifest and resources (target/qa, which the
 * build writes); the QA build is another app, so its tests run in a process of their own (surefire's qa-build run).
 */
public class QaBuild extends RobolectricTestRunner {

    public QaBuild(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Properties getBuildSystemApiProperties() {
        Properties qa = new Properties();
        try (InputStream in = new FileInputStream("target/qa/test_config.properties")) {
            qa.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("no QA build in target/qa (mvn test writes it)", e);
        }
        return qa;
    }
}
