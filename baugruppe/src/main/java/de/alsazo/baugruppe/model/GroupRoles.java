/*
 * Ranks roles from owner (0) down to unknown roles (3) and derives management, move and remove
 * permissions from that order.
 */
package de.alsazo.baugruppe.model;

/** Group authority rules. */
public final class GroupRoles {
    private GroupRoles() {}

    public static int rank(String role) {
        return switch (role) {
            case "owner" -> 0;
            case "admin" -> 1;
            case "builder" -> 2;
            default -> 3;
        };
    }

    public static boolean manages(String role) {
        return role.equals("owner") || role.equals("admin");
    }

    public static boolean moves(String role, boolean movableExtension) {
        return manages(role) || role.equals("builder") || movableExtension;
    }

    /**
     * Needs a strictly lower rank: an admin can remove a builder (1 < 2) but not another admin.
     */
    public static boolean removes(String actor, String target) {
        return manages(actor) && rank(actor) < rank(target);
    }
}
