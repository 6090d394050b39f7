package application.com.sec.pcw.hybrid.update;

/**
 * The tests run as the Cloud Manager build, which IASPApplication2.isCloudGateway() tells from the
 * gateway by this class of the application layer; this copy stands for it until that layer builds.
 */
public class UpdateUtil {
}
