// Stand-in for the archive platform's study helper (mellevex.jsputil.StudyToolbox): the members the
// program calls, over the study and object tables and the repository.
//
// The study description (getStudyDescriptionXML), read by the server's ERParserServer and by the
// client's parser. Built from the study's row (STUDYTBL), its objects' rows (OBJECTTBL, obsolete ones
// left out) and each object's descriptor REPOSITORY_DATA/<study>/<file>.desc (DescFile, one entry a
// frame):
//
//   <?xml version="1.0" encoding="UTF-8"?>
//   <studies>
//     <study uid="" patientName="Doe^Jane" patientId="" patientDOB="YYYYMMDD" patientSex="F|M|O"
//            patientAge="045Y" accession="" description="" date="YYYYMMDD" time="HHMMSS"
//            wsPort="JETTY_PORT" wssPort="JETTY_PORT_SECURE">
//       <series uid="" number="" description="" modality="CT" ordinal="0">
//         <image uid="SOP instance UID" file="object file name" frame="1" ordinal="0"
//                columns="512" rows="512" bits="8|16" samples="1|3" photometric="MONOCHROME2|RGB"
//                spacing="row\col" thickness="1" position="x\y\z" orientation="rx\ry\rz\cx\cy\cz"
//                intercept="0" slope="1" window="400" level="40" frameRef="0" noMetrics="0"
//                thumbnail="256"/>
//       </series>
//     </study>
//   </studies>
//
// Series come in SeriesNumber order, images in InstanceNumber then frame order; ordinal is the
// index of the series in the study and of the image in its series (the indices the stream's block
// headers and the priority messages use). Numbers are plain decimals; several values are separated
// by '\' as in DICOM. spacing is PixelSpacing (row spacing, i.e. y, first; column spacing, x,
// second); orientation is ImageOrientationPatient (row direction, then column direction). Bytes a
// pixel: 3 when samples="3", else bits/8. frameRef numbers the study's FrameOfReferenceUIDs from 0
// in order of appearance. noMetrics="1" when the object has no PixelSpacing. thumbnail is the side
// of the thumbnail the viewer asks for (256 for a series' first image, else 128). patientAge is
// computed from the birth date and the study date. Attribute values are XML-escaped.
// The image's raw frame is REPOSITORY_CACHE/<study>/<file>_<frame>.raw, its thumbnails
// <file>_<frame>.128x128t.raw and <file>_<frame>.256x256t.raw (see ERImage.AssembleFrameRequest).
package mellevex.jsputil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.calretro.pacs.common.descriptors.usermanager.Session;

import mellevex.dcprocessing.DescEntry;
import mellevex.dcprocessing.DescFile;
import mellevex.imsession.IMEnv;

public class StudyToolbox {
    /** True when the study's row marks it as an order (ISORDER = 1). */
    public static boolean isOrder(String uid) {
        try {
            return "1".equals(studyField(uid, "ISORDER"));
        } catch (Exception e) {
            mellevex.util.Helper.defaultCatch(e);
            return false;
        }
    }

    /** The column of the study's row in the study table (STUDYTBL), or null when the study has no row. */
    static String studyField(String uid, String column) throws java.sql.SQLException {
        try (PreparedStatement ps = IMEnv.getDB().prepareStatement(
                "select " + column + " from " + IMEnv.getEnv("STUDYTBL") + " where STYIUID=?")) {
            ps.setString(1, uid);
            ResultSet rs = ps.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /** Removes the series' objects of the study, rows and files; a series without objects is an IMException. */
    public static void deleteSeries(mellevex.imsession.IMSession session, String study, String series, String user)
            throws mellevex.exception.IMException {
        if (mellevex.dcprocessing.StudyRemover.removeObjects(study, "SEUI", series) == 0) {
            throw new mellevex.exception.IMException("No series " + series + " in study " + study);
        }
    }

    /** The study description (format above), or null when the study has no row. */
    public static String getStudyDescriptionXML(Session session, String study, String ip, String user) throws Exception {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<studies>\n");
        try (PreparedStatement ps = IMEnv.getDB().prepareStatement("select PATNAME, PATID, PATDOB, PATSEX, ACCN, DESCR, STUDYDATE, STUDYTIME from "
                + IMEnv.getEnv("STUDYTBL") + " where STYIUID=?")) {
            ps.setString(1, study);
            ResultSet rs = ps.executeQuery();
            if (!rs.next()) {
                return null;
            }
            xml.append("  <study").append(attr("uid", study)).append(attr("patientName", rs.getString(1)))
                    .append(attr("patientId", rs.getString(2))).append(attr("patientDOB", rs.getString(3)))
                    .append(attr("patientSex", rs.getString(4))).append(attr("patientAge", age(rs.getString(3), rs.getString(7))))
                    .append(attr("accession", rs.getString(5))).append(attr("description", rs.getString(6)))
                    .append(attr("date", rs.getString(7))).append(attr("time", rs.getString(8)))
                    .append(attr("wsPort", IMEnv.getEnv("JETTY_PORT"))).append(attr("wssPort", IMEnv.getEnv("JETTY_PORT_SECURE")))
                    .append(">\n");
        }
        // series number -> series UID -> "instance number, frame" -> entry
        Map<Double, Map<String, Map<Double, DescEntry>>> series = new TreeMap<>();
        Map<DescEntry, String> files = new java.util.HashMap<>();
        try (PreparedStatement ps = IMEnv.getDB().prepareStatement("select FNAM from " + IMEnv.getEnv("OBJECTTBL") + " where STYIUID=? and OBSOLETE=0 order by FNAM")) {
            ps.setString(1, study);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                DescFile df = new DescFile(study, rs.getString(1));
                df.load();
                for (int f = 0; f < df.size(); f++) {
                    DescEntry e = df.get(f);
                    files.put(e, rs.getString(1) + "_" + (f + 1));
                    series.computeIfAbsent(e.getDouble("SeriesNumber", 0), k -> new TreeMap<>())
                            .computeIfAbsent(e.get("SeriesInstanceUID"), k -> new TreeMap<>())
                            .put(e.getDouble("InstanceNumber", 0) * 10000 + f, e);
                }
            }
        }
        List<String> frameRefs = new ArrayList<>();
        int ordinal = 0;
        for (Map<String, Map<Double, DescEntry>> byUid : series.values()) {
            for (Map<Double, DescEntry> images : byUid.values()) {
                DescEntry first = images.values().iterator().next();
                xml.append("    <series").append(attr("uid", first.get("SeriesInstanceUID"))).append(attr("number", first.get("SeriesNumber")))
                        .append(attr("description", first.get("SeriesDescription"))).append(attr("modality", first.get("Modality")))
                        .append(attr("ordinal", String.valueOf(ordinal++))).append(">\n");
                int n = 0;
                for (DescEntry e : images.values()) {
                    String id = files.get(e);
                    String ref = e.get("FrameOfReferenceUID") == null ? "" : e.get("FrameOfReferenceUID");
                    if (!frameRefs.contains(ref)) {
                        frameRefs.add(ref);
                    }
                    xml.append("      <image").append(attr("uid", e.get("SOPInstanceUID")))
                            .append(attr("file", id.substring(0, id.lastIndexOf('_')))).append(attr("frame", id.substring(id.lastIndexOf('_') + 1)))
                            .append(attr("ordinal", String.valueOf(n))).append(attr("columns", e.get("Columns"))).append(attr("rows", e.get("Rows")))
                            .append(attr("bits", e.get("BitsAllocated"))).append(attr("samples", or(e.get("SamplesPerPixel"), "1")))
                            .append(attr("photometric", e.get("PhotometricInterpretation"))).append(attr("spacing", or(e.get("PixelSpacing"), "1\\1")))
                            .append(attr("thickness", or(e.get("SliceThickness"), "1"))).append(attr("position", or(e.get("ImagePositionPatient"), "0\\0\\0")))
                            .append(attr("orientation", or(e.get("ImageOrientationPatient"), "1\\0\\0\\0\\1\\0")))
                            .append(attr("intercept", or(e.get("RescaleIntercept"), "0"))).append(attr("slope", or(e.get("RescaleSlope"), "1")))
                            .append(attr("window", first(e.get("WindowWidth"), "0"))).append(attr("level", first(e.get("WindowCenter"), "0")))
                            .append(attr("frameRef", String.valueOf(frameRefs.indexOf(ref))))
                            .append(attr("noMetrics", e.get("PixelSpacing") == null ? "1" : "0"))
                            .append(attr("thumbnail", n == 0 ? "256" : "128")).append("/>\n");
                    n++;
                }
                xml.append("    </series>\n");
            }
        }
        return xml.append("  </study>\n</studies>\n").toString();
    }

    private static String or(String v, String def) {
        return v == null || v.isEmpty() ? def : v;
    }

    /** The first of several values (a window may be given once for each of several presets). */
    private static String first(String v, String def) {
        v = or(v, def);
        return v.contains("\\") ? v.substring(0, v.indexOf('\\')) : v;
    }

    /** DICOM age string (e.g. 045Y, 011M, 003W, 006D) at the study date, or "" without dates. */
    private static String age(String dob, String date) {
        try {
            DateTimeFormatter f = DateTimeFormatter.BASIC_ISO_DATE;
            LocalDate born = LocalDate.parse(dob, f), at = LocalDate.parse(date, f);
            Period p = Period.between(born, at);
            long days = java.time.temporal.ChronoUnit.DAYS.between(born, at);
            if (p.getYears() >= 2) {
                return String.format("%03dY", p.getYears());
            }
            if (p.toTotalMonths() >= 1) {
                return String.format("%03dM", p.toTotalMonths());
            }
            return days >= 7 ? String.format("%03dW", days / 7) : String.format("%03dD", days);
        } catch (Exception e) {
            return "";
        }
    }

    private static String attr(String name, String value) {
        if (value == null) {
            value = "";
        }
        value = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
        return " " + name + "=\"" + value + "\"";
    }
}
