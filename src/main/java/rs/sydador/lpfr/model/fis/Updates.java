/*
 * A LinkedList of Update under its own class name, so the list type can be named without generic
 * parameters, for example as a JSON target.
 */
package rs.sydador.lpfr.model.fis;

import java.util.LinkedList;

public class Updates extends LinkedList<Update> {
}
