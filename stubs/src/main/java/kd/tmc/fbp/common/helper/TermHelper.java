// Replacement of the foundation library: terms written "NyNmNd", each part optional ("3m", "1y15d").
package kd.tmc.fbp.common.helper;

import java.time.LocalDate;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.tmc.fbp.common.util.DateUtils;

public class TermHelper {

    private static final Pattern TERM = Pattern.compile("^(?:(\\d+)y)?(?:(\\d+)m)?(?:(\\d+)d)?$");

    /** The date the term after startDate. */
    public static Date getDateByTerm(String term, Date startDate) {
        Matcher m = TERM.matcher(term == null ? "" : term.trim());
        if (startDate == null || term == null || term.trim().isEmpty() || !m.matches()) {
            return null;
        }
        LocalDate date = DateUtils.toLocalDate(startDate).plusYears(part(m, 1)).plusMonths(part(m, 2)).plusDays(part(m, 3));
        return DateUtils.toDate(date);
    }

    public static Date getDateByBaseDate4ymd(String term, Date baseDate) {
        return getDateByTerm(term, baseDate);
    }

    /** False, with a tip, for text that is not a term; an empty term passes. */
    public static boolean isRightFormat(IDataModel model, IFormView view, String term) {
        if (term == null || term.trim().isEmpty() || TERM.matcher(term.trim()).matches()) {
            return true;
        }
        view.showTipNotification("期限格式不正确，请按“1y2m3d”的格式输入。");
        return false;
    }

    private static int part(Matcher m, int group) {
        return m.group(group) == null ? 0 : Integer.parseInt(m.group(group));
    }
}
