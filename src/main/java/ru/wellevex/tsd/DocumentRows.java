/*
 * Turns an order JSON object into flat display rows for a list screen. products reads the items
 * array, where each product is nested under "item", then custom_positions, where the row itself is
 * the product. ceilings builds one row per ceiling and joins its membrane names into the detail.
 * Both keep source order, skip missing arrays and non-object entries, and use DocumentText for
 * null-tolerant field reads. Each Row carries a title, a detail line, a quantity text, a badge and
 * a warning flag that is set for deleted or discarded entries.
 */
package ru.wellevex.tsd;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class DocumentRows {
    static List<Row> products(JSONObject document) {
        ArrayList<Row> rows = new ArrayList<>();
        // Items are added before custom positions, so the returned list keeps that grouping.
        addProducts(rows, document.optJSONArray("items"), true);
        addProducts(rows, document.optJSONArray("custom_positions"), false);
        return rows;
    }

    private static void addProducts(List<Row> rows, JSONArray source, boolean nestedItem) {
        if (source == null) return;
        for (int index = 0; index < source.length(); index++) {
            JSONObject row = source.optJSONObject(index);
            if (row == null) continue;
            JSONObject item = nestedItem ? row.optJSONObject("item") : row;
            String detail = DocumentText.value(item, "vendor_code");
            String slots = DocumentText.value(row, "storage_slots");
            // Slots are appended to the vendor code, e.g. code "A1" and slots "3" give "A1 ·
            // Ячейка 3"; with no code the detail is only the slot text.
            if (!slots.isEmpty()) detail = join(detail, "Ячейка " + slots);
            boolean deleted = row.optBoolean("is_deleted");
            // Quantity is count plus unit, trimmed so that an empty unit leaves "5" rather than "5
            // ".
            rows.add(new Row(
                DocumentText.name(item),
                detail,
                (DocumentText.value(row, "count") + " " + DocumentText.unit(item)).trim(),
                deleted ? "Удалено" : "",
                deleted
            ));
        }
    }

    static List<Row> ceilings(JSONObject document) {
        List<Row> rows = new ArrayList<>();
        JSONArray ceilings = document.optJSONArray("ceilings");
        if (ceilings == null) return rows;
        for (int index = 0; index < ceilings.length(); index++) {
            JSONObject ceiling = ceilings.optJSONObject(index);
            if (ceiling == null) continue;
            JSONArray membranes = ceiling.optJSONArray("membranes");
            String membraneName = "";
            if (membranes != null) {
                for (int membraneIndex = 0; membraneIndex < membranes.length(); membraneIndex++) {
                    JSONObject membrane = membranes.optJSONObject(membraneIndex);
                    if (membrane != null) {
                        // A membrane entry without a "membrane" object still adds a dash, because
                        // name returns one for null.
                        membraneName = join(membraneName, DocumentText.name(membrane.optJSONObject("membrane")));
                    }
                }
            }
            String detail = join(membraneName, DocumentText.value(ceiling, "comment"));
            String area = DocumentText.value(ceiling, "area_pre_mounting_total");
            boolean deleted = ceiling.optBoolean("delete_from_order");
            boolean discarded = ceiling.optBoolean("discarded");
            // The badge gives removal from the order precedence over discarded, and only a live
            // ceiling shows its status text; warning is set by either flag.
            rows.add(new Row(
                "Полотно № " + DocumentText.value(ceiling, "internal_id"),
                detail,
                area.isEmpty() ? "" : area + " м²",
                deleted ? "Удалено из заказа" : discarded ? "Списано" : DocumentText.ceilingStatus(ceiling),
                deleted || discarded
            ));
        }
        return rows;
    }

    /**
     * Empty sides are dropped so no stray separator appears; two empty strings give an empty
     * string.
     */
    private static String join(String left, String right) {
        if (left.isEmpty()) return right;
        if (right.isEmpty()) return left;
        return left + " · " + right;
    }

    static final class Row {
        final String title;
        final String detail;
        final String quantity;
        final String badge;
        final boolean warning;

        Row(String title, String detail, String quantity, String badge, boolean warning) {
            this.title = title;
            this.detail = detail;
            this.quantity = quantity;
            this.badge = badge;
            this.warning = warning;
        }
    }
}
