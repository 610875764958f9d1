// Stand-in for the host platform: a form an analysis card links to.
package kd.bos.entity.qing;

public class QingLinkageInfo {

    private String formKey;

    private String formDisplayName;

    private String formPrimaryKey;

    public void setFormKey(String formKey) {
        this.formKey = formKey;
    }

    public void setFormDisplayName(String formDisplayName) {
        this.formDisplayName = formDisplayName;
    }

    public void setFormPrimaryKey(String formPrimaryKey) {
        this.formPrimaryKey = formPrimaryKey;
    }

    @Override
    public String toString() {
        return formDisplayName + " " + formKey + " pk " + formPrimaryKey;
    }
}
