package imok.app.com.imok.rest.models;

/**
 * Body of the /user/verify request. No caller fills it yet, so it carries no fields.
 */
public class VerifyModel {

    public VerifyModel() {

    }
}
