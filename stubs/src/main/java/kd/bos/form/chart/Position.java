// Stand-in of the platform for running this project.
package kd.bos.form.chart;

public enum Position {
    left, right, top, bottom
}
