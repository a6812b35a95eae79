/*
 * Checks the dictionary calls on the tables emp and dept, which are created once for the class:
 * table and column descriptions, the columns combined in an index, references, and refusals.
 */
package com.garrarix.jbdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * emp has the columns id, nr, dept and name, and the indexes _index1 (id, nr), _index2 (dept, made
 * for the foreign key) and _index3 (name).
 */
public class DictionaryTest extends JbdbTestCase
{
    @BeforeClass
    public static void createTables()
    {
        int session = startSession();
        run(session, "create table dept (id integer primary key, name varchar(20))");
        run(session, "create table emp (id integer, nr integer, dept integer references dept(id) on delete cascade,"
                     + " name varchar(20), primary key (id, nr))");
        run(session, "create index emp_name on emp(name)");
        assertTrue(Jbdb.bdbstopsession(session));
    }

    @Test
    public void tableAndItsColumns()
    {
        // Numbers 5 to 7 give the indexes and 8 to 11 give the columns id, nr, dept and name;
        // index entries carry 13 in the sixth field where columns carry 0.
        assertEquals("3,11,-1,-1", Jbdb.rditable("emp"));
        assertEquals("emp._index1,UNUSED,-1,-1,-1,13,-1,UNUSED", Jbdb.rditablecolumn("emp", 5));
        assertEquals("emp._index3,UNUSED,-1,-1,-1,13,-1,UNUSED", Jbdb.rditablecolumn("emp", 7));
        assertEquals("emp.id,UNUSED,-1,-1,-1,0,-1,UNUSED", Jbdb.rditablecolumn("emp", 8));
        assertEquals("emp.name,UNUSED,-1,-1,-1,0,-1,UNUSED", Jbdb.rditablecolumn("emp", 11));
        // rdicolumn names the entry as table.name instead of by number, and leaves that name out
        // of its answer.
        assertEquals("UNUSED,-1,-1,-1,13,-1,UNUSED", Jbdb.rdicolumn("emp._index2"));
        assertEquals("UNUSED,-1,-1,-1,0,-1,UNUSED", Jbdb.rdicolumn("emp.dept"));
    }

    @Test
    public void combinedColumns()
    {
        // An index's columns come joined by GetSeparator in key order; a plain column has none,
        // which gives null without setting a reason.
        assertEquals("emp.id" + Jbdb.GetSeparator() + "emp.nr", Jbdb.rdicolumncombined("emp._index1"));
        assertEquals("emp.name", Jbdb.rdicolumncombined("emp._index3"));
        assertNull(Jbdb.rdicolumncombined("emp.name"));
        assertEquals("", Jbdb.GetReason());
    }

    @Test
    public void references()
    {
        // Update and delete modes are DatabaseMetaData's: 1 restrict, 0 cascade.
        assertEquals("dept.id,-1,UNUSED,-1,1,0", Jbdb.rdireference("emp.dept"));
        assertNull(Jbdb.rdireference("emp.name"));
        assertEquals("", Jbdb.GetReason());
    }

    @Test
    public void unknownNamesAndNumbersAreRefused()
    {
        // An unknown column or table gives null and leaves the cause in GetReason.
        assertNull(Jbdb.rdicolumn("emp.missing"));
        assertEquals("Table 'emp' does not have a column named 'missing'", Jbdb.GetReason());
        assertNull(Jbdb.rditable("nosuch"));
        assertTrue(Jbdb.GetReason(), Jbdb.GetReason().contains("nosuch"));
        // 4 and 12 lie just outside the numbers 5 to 11 that emp uses, and they throw instead of
        // giving null.
        int[] outside = { 4, 12 };
        for (int i = 0; i < outside.length; i++)
        {
            try
            {
                Jbdb.rditablecolumn("emp", outside[i]);
                fail("column number " + outside[i] + " was taken");
            }
            catch (JbdbAPIException e)
            {
                assertTrue(e.getMessage(), e.getMessage().endsWith("incorrect column number " + outside[i]));
            }
        }
    }
}
