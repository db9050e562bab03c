/*
 * Renders order and supply JSON as user-facing text. The small readers value, name, unit and the
 * status lookups turn possibly missing fields into display strings, and DocumentRows uses them as
 * well. format builds a multi-line plain-text report: header fields, item sections, ceilings with
 * their membranes and services, then the total. The supply flag switches the counterparty, the
 * price field, the status source and the total field, and the line helper drops empty values so
 * absent fields leave no bare labels.
 */
package ru.wellevex.tsd;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class DocumentText {
    /**
     * Indexed by the order's numeric status; codes outside 0 to 4 show as the unknown status.
     */
    private static final String[] ORDER_STATUSES = {
        "Черновик",
        "Подтверждён",
        "Сборка",
        "Готов",
        "Выдан"
    };

    private static final String[] CEILING_STATUSES = {
        "Черновик",
        "Подтверждён",
        "Принят в производство",
        "В производстве",
        "Готов",
        "Выдан",
        "Отклонён",
        "Отправлен в производство",
        "Возвращён"
    };

    /**
     * Indexed by the item's unit code; entry 0 is empty, so a zero or missing unit adds no suffix.
     */
    private static final String[] UNITS = {"", "шт.", "уп.", "пог. м", "кг", "м²"};

    static String value(JSONObject value, String name) {
        // Checking isNull first keeps a JSON null from turning into the text "null"; a null object
        // also yields an empty string.
        return value == null || value.isNull(name) ? "" : value.optString(name, "");
    }

    /**
     * Falls back through full_name, name, "last first" and email, and returns a dash when the
     * object is null or all of these are empty.
     */
    static String name(JSONObject value) {
        if (value == null) return "—";
        String result = value(value, "full_name");
        if (result.isEmpty()) result = value(value, "name");
        if (result.isEmpty()) result = (value(value, "last_name") + " " + value(value, "first_name")).trim();
        if (result.isEmpty()) result = value(value, "email");
        return result.isEmpty() ? "—" : result;
    }

    static String unit(JSONObject item) {
        if (item == null) return "";
        // Type 1 always reads as linear metres, whatever its unit field holds.
        if (item.optInt("type", -1) == 1) return "пог. м";
        int index = item.optInt("unit", 0);
        return index >= 0 && index < UNITS.length ? UNITS[index] : "";
    }

    private static void line(StringBuilder out, String label, String value) {
        if (!value.isEmpty()) out.append(label).append(value).append('\n');
    }

    /**
     * Any index outside the array, including the -1 used for a missing status, maps to the unknown
     * label.
     */
    private static String status(String[] values, int index) {
        return index >= 0 && index < values.length ? values[index] : "Неизвестен";
    }

    static String orderStatus(JSONObject order) {
        return status(ORDER_STATUSES, order.optInt("status", -1));
    }

    static String ceilingStatus(JSONObject ceiling) {
        return status(CEILING_STATUSES, ceiling.optInt("status", -1));
    }

    static String format(JSONObject order, boolean supply) {
        StringBuilder out = new StringBuilder();
        line(out, "Склад: ", name(order.optJSONObject("stock")));
        line(out, supply ? "Поставщик: " : "Клиент: ", name(order.optJSONObject(supply ? "supplier" : "client")));
        line(out, "Дата: ", value(order, "date"));
        if (order.optBoolean("return_order")) line(out, "Тип: ", "Возвратный заказ");
        // For supplies no status code is read; the draft flag alone picks between draft and
        // posted.
        line(out, "Статус: ", supply
            ? (order.optBoolean("draft") ? "Черновик" : "Проведена")
            : status(ORDER_STATUSES, order.optInt("status", -1)));
        line(out, "Комментарий: ", value(order, "comment"));

        // Sections follow a fixed order: goods, then custom positions, which are read from the row
        // itself and so pass a null item key, then services.
        rows(out, order.optJSONArray("items"), "Товары", "item", supply ? "purchase_price" : "price");
        rows(out, order.optJSONArray("custom_positions"), "Дополнительные позиции", null, "price");
        rows(out, order.optJSONArray("services"), "Услуги", "service", "price");

        JSONArray ceilings = order.optJSONArray("ceilings");
        if (ceilings != null && ceilings.length() > 0) {
            out.append("\nПОЛОТНА · ").append(ceilings.length()).append('\n');
            for (int index = 0; index < ceilings.length(); index++) {
                JSONObject ceiling = ceilings.optJSONObject(index);
                if (ceiling == null) continue;
                out.append("\nПолотно № ").append(value(ceiling, "internal_id")).append('\n');
                if (ceiling.optBoolean("delete_from_order")) line(out, "Внимание: ", "Удалено из заказа");
                if (ceiling.optBoolean("discarded")) line(out, "Внимание: ", "Списано");
                line(out, "Статус: ", status(CEILING_STATUSES, ceiling.optInt("status", -1)));
                line(out, "Площадь до монтажа, м²: ", value(ceiling, "area_pre_mounting_total"));
                line(out, "Площадь после монтажа, м²: ", value(ceiling, "area_post_mounting_total"));
                line(out, "Комментарий: ", value(ceiling, "comment"));
                JSONArray membranes = ceiling.optJSONArray("membranes");
                if (membranes != null) {
                    for (int membraneIndex = 0; membraneIndex < membranes.length(); membraneIndex++) {
                        JSONObject membrane = membranes.optJSONObject(membraneIndex);
                        if (membrane == null) continue;
                        out.append("  ").append(name(membrane.optJSONObject("membrane"))).append('\n');
                        // The unit suffix keeps this value from ever being empty, so the count
                        // line prints even when count is missing.
                        line(out, "  Количество: ", value(membrane, "count") + " пог. м");
                        line(out, "  Площадь до монтажа, м²: ", value(membrane, "area_pre_mounting"));
                        line(out, "  Площадь после монтажа, м²: ", value(membrane, "area_post_mounting"));
                    }
                }
                rows(out, ceiling.optJSONArray("services"), "Услуги полотна", "service", "price");
            }
        }

        // The leading newline sets the total apart with a blank line; the whole line is omitted
        // when the total field is empty.
        line(out, "\nСумма документа: ", value(order, supply ? "cost" : "sum"));
        return out.toString();
    }

    private static void rows(StringBuilder out, JSONArray source, String title, String itemKey, String priceKey) {
        // Only an empty goods section gets a placeholder line; other empty sections print nothing.
        if (source == null || source.length() == 0) {
            if ("Товары".equals(title)) out.append("\nТовары: нет позиций\n");
            return;
        }
        // Locale.ROOT keeps upper-casing independent of the device locale.
        out.append('\n').append(title.toUpperCase(Locale.ROOT)).append(" · ").append(source.length()).append('\n');
        for (int index = 0; index < source.length(); index++) {
            JSONObject row = source.optJSONObject(index);
            if (row == null) continue;
            JSONObject item = itemKey == null ? row : row.optJSONObject(itemKey);
            // Numbering uses the array index, so a skipped non-object entry leaves a gap, e.g. 1
            // then 3.
            out.append('\n').append(index + 1).append(". ").append(name(item)).append('\n');
            if (row.optBoolean("is_deleted")) line(out, "Внимание: ", "Удалённая позиция");
            line(out, "Артикул: ", value(item, "vendor_code"));
            // The joining space makes this value non-empty, so the quantity line always prints.
            line(out, "Количество: ", value(row, "count") + " " + unit(item));
            line(out, "Цена: ", value(row, priceKey));
            line(out, "Ячейка: ", value(row, "storage_slots"));
        }
    }
}
