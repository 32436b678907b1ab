// Stand-in of the platform for running this project.
package kd.bos.entity.report;

public abstract class AbstractReportColumn {
    private boolean hide;

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }
}
