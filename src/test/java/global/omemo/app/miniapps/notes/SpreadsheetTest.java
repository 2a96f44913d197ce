package global.omemo.app.miniapps.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The spreadsheet's formula engine and the workbook's sheets and saved form. */
@RunWith(RobolectricTestRunner.class)
public class SpreadsheetTest {

    /** Evaluates a formula in C1 over A1=4, A2=6, A3="text", B1="  Hello ". */
    private static String eval(String formula) {
        Spreadsheet s = Spreadsheet.createDefault();
        s.setRaw(0, 0, "4");
        s.setRaw(1, 0, "6");
        s.setRaw(2, 0, "text");
        s.setRaw(0, 1, "  Hello ");
        s.setRaw(0, 2, formula);
        return s.displayValue(0, 2);
    }

    @Test
    public void functionsAndOperators() {
        assertEquals("10", eval("=SUM(A1:A3)"));
        assertEquals("5", eval("=AVERAGE(A1:A2)"));
        assertEquals("4", eval("=MIN(A1:A2)"));
        assertEquals("2", eval("=COUNT(A1:A3)"));
        assertEquals("24", eval("=PRODUCT(A1,A2)"));
        assertEquals("14", eval("=2+A1*3"));
        assertEquals("yes", eval("=IF(A1<A2,\"yes\",\"no\")"));
        assertEquals("-1", eval("=MOD(-7,3)"));
        assertEquals("-2", eval("=INT(-1.5)"));
        assertEquals("3.14", eval("=ROUND(3.14159,2)"));
        assertEquals("Hello", eval("=TRIM(B1)"));
        assertEquals("HEL", eval("=UPPER(LEFT(TRIM(B1),3))"));
        assertEquals("4-6", eval("=A1&\"-\"&A2"));
        assertEquals("1", eval("=AND(A1,NOT(FALSE))"));
    }

    @Test
    public void errorsNameTheirCause() {
        assertEquals("#DIV/0!", eval("=A1/0"));
        assertEquals("#DIV/0!", eval("=AVERAGE(A3)"));
        assertEquals("#NUM!", eval("=SQRT(-1)"));
        assertEquals("#VALUE!", eval("=A3+1"));
        assertEquals("#VALUE!", eval("=ABS(A5:A6)")); // a one-value function over blank cells
        assertEquals("#NAME?", eval("=NOPE(1)"));
        assertEquals("#REF!", eval("=ZZ999"));
        assertEquals("#REF!", eval("=Other!A1"));
        assertEquals("#ERROR!", eval("=SUM(1"));
        assertEquals("#CYCLE!", eval("=C1+1"));
    }

    @Test
    public void workbookSheetsReferToEachOtherAndSaveInAFormOneSheetReadersUnderstand() {
        Workbook book = Workbook.createDefault();
        book.active().setRaw(0, 0, "7");
        book.addSheet();
        book.renameSheet(1, "Totals");
        book.active().setRaw(0, 0, "=Sheet1!A1*2");
        assertEquals("14", book.active().displayValue(0, 0));

        Workbook back = Workbook.parse(book.serialize());
        assertEquals(2, back.sheetCount());
        assertEquals("Totals", back.nameAt(1));
        assertEquals(1, back.activeIndex());
        assertEquals("14", back.active().displayValue(0, 0));
        // the list and the empty-note check read the body as one sheet
        assertFalse(Spreadsheet.parse(book.serialize()).isEmpty());

        assertFalse(back.removeSheet(5));
        back.removeSheet(0);
        assertEquals("#REF!", back.active().displayValue(0, 0));
        for (int i = back.sheetCount(); i < Workbook.MAX_SHEETS; i++) back.addSheet();
        assertFalse(back.addSheet());
    }
}
