/*
 * Walks the syntax trees of every file in a project depth first, calling a preVisit hook on each
 * node before its children. Trees come from BoaAstIntrinsics.getast, so its setup must have run; a
 * file absent from the tree map yields an empty tree and visits nothing.
 */
package boa.runtime;

import boa.functions.BoaAstIntrinsics;
import boa.types.Ast;
import boa.types.Toplevel;

public abstract class BoaAbstractVisitor {
    // Returning false skips the node's children.
    protected boolean preVisit(final Ast.Statement node) throws Exception {
        return true;
    }

    protected boolean preVisit(final Ast.Expression node) throws Exception {
        return true;
    }

    /**
     * Final, so subclasses shape the walk only through the preVisit hooks.
     */
    public final void visit(final Toplevel.Project project) throws Exception {
        for (final Toplevel.ChangedFile file : project.getFilesList())
            for (final Ast.Statement statement : BoaAstIntrinsics.getast(file).getStatementsList())
                visit(statement);
    }

    private void visit(final Ast.Statement node) throws Exception {
        if (!preVisit(node))
            return;
        // All of a statement's nested statements are walked before any of its expressions.
        for (final Ast.Statement statement : node.getStatementsList())
            visit(statement);
        for (final Ast.Expression expression : node.getExpressionsList())
            visit(expression);
    }

    private void visit(final Ast.Expression node) throws Exception {
        if (!preVisit(node))
            return;
        for (final Ast.Expression expression : node.getExpressionsList())
            visit(expression);
    }
}
