// Stand-in for the host platform: the parameters of a report or list opened from an analysis card.
package kd.bos.report;

import kd.bos.form.FormShowParameter;

public class ReportShowParameter extends FormShowParameter {
}
