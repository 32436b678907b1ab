package kd.taxc.til;

import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.host.Host;
import kd.bos.host.form.View;

/**
 * The start: seeds a tax org for a user, opens the deemed-sale bill, picks a sale type and prints what the form shows.
 */
public class Example {

    public static void main(String[] args) {
        TestData.standard(TestData.ACCOUNTING_ORG);
        View view = Host.open("til_tio_sale");
        System.out.println("tax org preset: " + ((DynamicObject) Host.value(view, "org")).getString("number"));
        Host.set(view, "saletype", "5");
        String seconds = Host.<ComboEdit>control(view, "secendtype").getComboItems().stream()
                .map(ComboItem::getValue).collect(Collectors.joining(","));
        System.out.println("sale type 5 offers second types " + seconds + ", chosen " + Host.value(view, "secendtype"));

    }
}
