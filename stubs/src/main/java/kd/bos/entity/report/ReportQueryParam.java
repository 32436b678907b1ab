// Stand-in of the platform for running this project.
package kd.bos.entity.report;

public class ReportQueryParam {
}
