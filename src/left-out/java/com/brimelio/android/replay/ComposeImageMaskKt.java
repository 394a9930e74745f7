/*
 * Finds where Compose images sit in a layout tree by reading internal Compose members through
 * reflection. It resolves the accessors once and caches them in static fields: the child-list
 * method, the modifier node chain (list, head and child), and the Painter fields of each class.
 * collectComposeImageRects walks the tree from a root with a queue, skipping nodes in the covered
 * set and nodes that are not placed. For every other node it calls collectPainterRects, which
 * steps through the node's ModifierInfo list and its modifier node chain together and checks each
 * modifier and node for Painter fields. None of the caches are synchronized.
 */
package com.brimelio.android.replay;

import android.graphics.Rect;

import androidx.compose.ui.layout.LayoutCoordinates;
import androidx.compose.ui.layout.LayoutCoordinatesKt;
import androidx.compose.ui.layout.LayoutInfo;
import androidx.compose.ui.layout.ModifierInfo;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import unnamed.EmptySequence;
import unnamed.FieldSequence;
import unnamed.FilteredSequence;
import unnamed.Kinds;
import unnamed.LayoutQueue;
import unnamed.Lists;
import unnamed.Logger;
import unnamed.MappedSequence;
import unnamed.Painter;
import unnamed.Selector;
import unnamed.Sequences;
import unnamed.SequenceBuilder;
import unnamed.SourceWrapper;
import unnamed.Transform;
import unnamed.UnitValue;

public final class ComposeImageMaskKt {

    /**
     * Resolved from the class of the first LayoutInfo passed to childrenMethod, then reused for
     * every later receiver, whatever its class.
     */
    private static Method layoutNodeChildren;

    private static NodeChainAccess nodeChainAccess;
    /**
     * Kept apart from nodeChainAccess because null is a valid cached answer (no node chain).
     * Without this flag a null result would be looked up again on every call.
     */
    private static boolean nodeChainResolved;
    // Candidate names of internal Compose accessors; the first one found is used.
    private static final List<String> layoutNodeChildrenNames =
            Lists.of(new String[]{"getChildren$ui", "getChildren$ui_release", "getChildrenInfo"});

    /**
     * Candidate names for the node-chain list getter on the layout node, tried in this order.
     */
    private static final List<String> layoutNodeNodesNames =
            Lists.of(new String[]{"getNodes$ui", "getNodes$ui_release"});
    /**
     * Candidate names for the head getter, looked up on the return type of the node-list getter.
     */
    private static final List<String> nodeChainHeadNames = Lists.of(new String[]{"getHead$ui", "getHead$ui_release"});
    /**
     * Candidate names for the child getter, looked up on the return type of the head getter.
     */
    private static final List<String> modifierNodeChildNames =
            Lists.of(new String[]{"getChild$ui", "getChild$ui_release"});

    /**
     * Per-class cache of Painter fields, filled by painterFields. It is a plain HashMap with no
     * locking, so concurrent callers share it unguarded.
     */
    private static final HashMap<Class<?>, List<Field>> painterFields = new HashMap<>();

    /**
     * Public entry points that only delegate to the private helpers below, so code outside this
     * class can call them.
     */
    public static Class nextSuperclass(Class c) {
        return superclassOf(c);
    }

    public static FieldSequence classFields(Class c) {
        return declaredFieldsOf(c);
    }

    public static boolean filterPainterField(Field field) {
        return isPainterField(field);
    }

    public static UnitValue prepareField(Field field) {
        return makeAccessible(field);
    }

    private static final Class<?> superclassOf(Class<?> receiver) {
        return receiver.getSuperclass();
    }

    private static final FieldSequence declaredFieldsOf(Class<?> receiver) {
        Field[] fields = receiver.getDeclaredFields();
        // A class with no declared fields gets the shared EmptySequence instead of a new builder.
        return fields.length == 0
                ? EmptySequence.INSTANCE
                : new SequenceBuilder(0, fields);
    }

    private static final boolean isPainterField(Field field) {
        // Static fields are skipped because they hold no per-instance painter. The declared type
        // must be Painter or a subtype, so a field declared as Object is not matched even if it
        // holds a Painter.
        return !Modifier.isStatic(field.getModifiers())
                && Painter.class.isAssignableFrom(field.getType());
    }

    private static final UnitValue makeAccessible(Field field) {
        // Without this, Field.get on a private field throws IllegalAccessException. It returns the
        // shared UnitValue, not the field.
        field.setAccessible(true);
        return UnitValue.INSTANCE;
    }

    private static final Method childrenMethod(LayoutInfo receiver) throws NoSuchMethodException {
        // The method is looked up only when the cache is empty, so the first receiver's class
        // decides which accessor every later call invokes.
        Method method = layoutNodeChildren;
        if (method == null) {
            method = findMethod(receiver.getClass(), layoutNodeChildrenNames);
            layoutNodeChildren = method;
        }
        return method;
    }

    private static final Method findMethod(
            Class<?> receiver, List<String> names) throws NoSuchMethodException {
        // A null result means none of the names matched, which this helper turns into an
        // exception.
        Method method = findMethodOrNull(receiver, names);
        if (method != null) {
            return method;
        } else {
            // The message names the class and every candidate it tried.
            throw new NoSuchMethodException(receiver.getName() + " has none of " + names);
        }
    }

    private static final Method findMethodOrNull(
            Class<?> receiver, List<String> names) {
        // Names are tried in list order, and the first match wins. For example, if both
        // "getChildren$ui" and "getChildren$ui_release" exist, the first is returned.
        Iterator<String> iterator = names.iterator();

        while (iterator.hasNext()) {
            String name = iterator.next();

            try {
                // getMethod finds only public, zero-argument methods, including inherited ones. A
                // miss is swallowed so the next name can be tried.
                Method method = receiver.getMethod(name);
                return method;
            } catch (NoSuchMethodException ignored) {
            }
        }

        return null;
    }

    public static final boolean hasChildLayouts(LayoutInfo receiver) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // Invokes the cached child accessor. The result is true only when the returned list has at
        // least one element.
        List children = (List) childrenMethod(receiver).invoke(receiver);
        return !children.isEmpty();
    }

    public static final NodeChainAccess nodeChain(LayoutInfo receiver) throws NoSuchMethodException {
        // If findNodeChainAccess throws, the flag stays false, so the next call tries the lookup
        // again.
        if (!nodeChainResolved) {
            nodeChainAccess = findNodeChainAccess(receiver.getClass());
            nodeChainResolved = true;
        }

        return nodeChainAccess;
    }

    private static final NodeChainAccess findNodeChainAccess(Class<?> receiver) throws NoSuchMethodException {
        // The head and child accessors are found by following return types: the node-list getter's
        // return type gives the head getter, and the head's return type gives the child getter.
        Method getNodes = findMethodOrNull(receiver, layoutNodeNodesNames);
        if (getNodes == null) {
            // Without Modifier.Node there is no node chain; with it, the accessor must exist.
            if (hasModifierNode()) {
                throw new NoSuchMethodException(receiver.getName() + " has none of " + layoutNodeNodesNames);
            }
            // A null result means there is no node chain, and callers then skip the node walk.
            return null;
        } else {
            Class returnType = getNodes.getReturnType();
            // Once the node list exists, both the head and child accessors are required, and
            // findMethod throws if either is missing.
            Method getHead = findMethod(returnType, nodeChainHeadNames);
            Class headType = getHead.getReturnType();
            Method getChild = findMethod(headType, modifierNodeChildNames);

            return new NodeChainAccess(getNodes, getHead, getChild);
        }
    }

    private static final boolean hasModifierNode() {
        try {
            Class.forName("androidx.compose.ui.Modifier\u0024Node");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    private static final void collectPainterRects(LayoutInfo receiver, NodeChainAccess nodeChain, List<Rect> out) {
        try {
            // Starts at the head of the chain. It stays null when there is no chain, and then only
            // the modifiers themselves are checked.
            Object localNodeChildOrNull = null;
            if (nodeChain != null) {
                Object outerNodes = nodeChain.getNodes().invoke(receiver);
                localNodeChildOrNull = nodeChain.getHead().invoke(outerNodes);
            }

            // Modifiers and nodes of the chain are walked side by side.
            for (ModifierInfo modifierInfo : receiver.getModifierInfo()) {
                // With a chain present, running out of nodes before modifiers means the two lists
                // no longer line up, so the walk stops after a warning.
                if (nodeChain != null && localNodeChildOrNull == null) {
                    Logger.warn("Compose modifier node chain is shorter than its modifiers");
                    return;
                }

                // A modifier counts if either the ModifierInfo's modifier or the chain node at the
                // same position holds a maskable painter. Only attached coordinates have their
                // window bounds added to out, as whole pixels.
                if (holdsMaskablePainter(modifierInfo.getModifier()) || localNodeChildOrNull != null && holdsMaskablePainter(localNodeChildOrNull)) {
                    LayoutCoordinates coordinates = modifierInfo.getCoordinates();
                    if (coordinates.isAttached()) {
                        androidx.compose.ui.geometry.Rect bounds =
                                LayoutCoordinatesKt.boundsInWindow(coordinates);
                        out.add(new Rect((int) bounds.getLeft(), (int) bounds.getTop(),
                                (int) bounds.getRight(), (int) bounds.getBottom()));
                    }
                }

                // Moves one step down the chain for the next modifier. Without a child accessor,
                // the position is cleared instead.
                if (localNodeChildOrNull != null && nodeChain != null) {
                    Method getChild = nodeChain.getChild();
                    if (getChild != null) {
                        localNodeChildOrNull = getChild.invoke(localNodeChildOrNull);
                        continue;
                    }
                }

                localNodeChildOrNull = null;
            }
        } catch (Throwable thrown) {
            // Every failure, including checked reflection exceptions, leaves here unchecked
            // through rethrow.
            throw rethrow(thrown);
        }
    }

    private static final boolean shouldMaskPainter(Painter painter) {
        return false;
    }

    private static final boolean holdsMaskablePainter(Object receiver) throws IllegalAccessException {
        // Field lists come from the per-class cache, so reflection over the class hierarchy runs
        // once per class.
        List fields = (List) painterFields(receiver.getClass());
        if (fields == null || !fields.isEmpty()) {
            // Reads each Painter field of the receiver and stops at the first field for which
            // shouldMaskPainter returns true.
            Iterator iterator = fields.iterator();

            while (iterator.hasNext()) {
                Field field = (Field) iterator.next();
                if (shouldMaskPainter((Painter) field.get(receiver))) {
                    return true;
                }
            }
        }

        return false;
    }

    // Instance fields holding a Painter, in the class and its superclasses, cached per class.
    private static final List<Field> painterFields(Class<?> type) {
        // A cached entry is returned as it is. A miss builds the list from the class and its
        // superclasses, then stores it.
        Object cached = painterFields.get(type);
        if (cached == null) {
            Selector superclassSelector = new Selector(0);
            FieldSequence classes;
            // A null type yields the shared empty sequence, and its result is still cached under
            // the null key.
            if (type == null) {
                classes = EmptySequence.INSTANCE;
            } else {
                classes = new MappedSequence(new SourceWrapper(16, type), superclassSelector);
            }
            Selector fieldsSelector = new Selector(1);
            Kinds kind = Kinds.INSTANCE;
            SequenceBuilder fields = new SequenceBuilder(classes, fieldsSelector);
            FilteredSequence painterFieldSequence = new FilteredSequence(
                    fields,
                    true,
                    new Selector(2)
            );
            MappedSequence accessibleFields = new MappedSequence(
                    painterFieldSequence,
                    new Transform(12, new Selector(3))
            );

            // The lazy sequence is turned into a list here, so the filtering and the setAccessible
            // step run only on a cache miss.
            cached = Sequences.toList(accessibleFields);
            painterFields.put(type, (List) cached);
        }

        return (List) cached;
    }

    public static final void collectComposeImageRects(LayoutInfo receiver, Set<? extends LayoutInfo> coveredNodes, List<Rect> painterRects) {
        try {
            // Both accessors are resolved before the walk, so a missing member fails at once
            // instead of partway through the tree.
            Method children = childrenMethod(receiver);
            NodeChainAccess nodeChain = nodeChain(receiver);
            LayoutQueue queue = new LayoutQueue();

            // Items come off the same end they go on, so the walk is depth-first, and the last
            // child added is visited first.
            queue.addLast(receiver);

            while (!queue.isEmpty()) {
                LayoutInfo node = (LayoutInfo) queue.removeLast();

                // A covered node is skipped together with its whole subtree, because its children
                // are never queued.
                if (!coveredNodes.contains(node)) {
                    // Unplaced nodes are skipped together with their subtrees as well.
                    if (!node.isPlaced()) {
                        continue;
                    }

                    collectPainterRects(node, nodeChain, painterRects);
                    Object nodeChildren = children.invoke(node);
                    Iterator iterator = ((List) nodeChildren).iterator();

                    LayoutInfo child;
                    while (iterator.hasNext()) {
                        Object element = iterator.next();
                        // Elements of the child list that are not LayoutInfo are dropped rather
                        // than cast.
                        if (element instanceof LayoutInfo) {
                            child = (LayoutInfo) element;
                        } else {
                            child = null;
                        }

                        if (child != null) {
                            queue.addLast(child);
                        }
                    }
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions unchecked, as Kotlin does.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred unchecked, so a checked exception escapes without being declared. The
        // RuntimeException return type only lets callers write "throw rethrow(...)", because the
        // method always throws.
        throw (T) thrown;
    }
}
