/*
 * Decides whether a Compose layout node paints nothing but a solid fill by replaying its draw
 * modifiers onto a recording canvas. Internal Compose classes and methods are loaded by name
 * through reflection and held in Lazy delegates, which the private getters read. The node chain
 * accessor comes from ComposeImageMaskKt.nodeChain, so both files share its cache. paintsSolidFill
 * lists the chain, keeps the nodes that draw, and rejects the layout if it finds delegating nodes,
 * drawing nodes other than background ones, or modifiers that carry extra data or differ in size.
 * It then runs the remaining draws with a DrawScope that skips content and asks the
 * SolidFillRecorder for the result.
 */
package com.brimelio.android.replay;

import androidx.compose.ui.draw.DrawModifier;
import androidx.compose.ui.layout.LayoutInfo;
import androidx.compose.ui.layout.ModifierInfo;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.CanvasBase;
import unnamed.Comparisons;
import unnamed.DrawContentSource;
import unnamed.DrawContext;
import unnamed.DrawParams;
import unnamed.DrawScope;
import unnamed.Density;
import unnamed.EmptySequence;
import unnamed.Initializer;
import unnamed.LayoutDirection;
import unnamed.Lazy;
import unnamed.LazyMode;
import unnamed.Lazies;
import unnamed.MappedSequence;
import unnamed.Sequences;
import unnamed.Size;
import unnamed.SourceWrapper;
import unnamed.Transform;

public final class ComposeSolidFillKt {
    /**
     * Each delegate holds one reflected class or method and is read only through its getter below.
     */
    private static final Lazy drawModifierNode$delegate;
    private static final Lazy delegatingNode$delegate;
    private static final Lazy drawModifierNodeDraw$delegate;
    private static final Lazy backwardsCompatNode$delegate;
    private static final Lazy backwardsCompatNodeElement$delegate;
    private static final Lazy drawBehindNode$delegate;
    private static final Lazy layoutNode$delegate;
    private static final Lazy layoutNodeLayoutDirection$delegate;
    private static final Lazy layoutNodeDensity$delegate;

    /**
     * Public wrappers around the private loaders, so code outside this class can call them.
     */
    public static Class layoutNodeClass() {
        return loadLayoutNode();
    }

    public static Class backwardsCompatNodeClass() {
        return loadBackwardsCompatNode();
    }

    private static final Method loadBackwardsCompatNodeElement() {
        try {
            // Depends on the BackwardsCompatNode delegate, so reading this one first loads that
            // class.
            return getBackwardsCompatNode().getMethod("getElement");
        } catch (Throwable thrown) {
            // A missing class or method leaves as its original checked exception, thrown
            // unchecked. The same pattern holds in every loader here.
            throw rethrow(thrown);
        }
    }

    private static final Class loadBackwardsCompatNode() {
        try {
            return Class.forName("androidx.compose.ui.node.BackwardsCompatNode");
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public static Class drawBehindNodeClass() {
        return loadDrawBehindNode();
    }

    public static Class delegatingNodeClass() {
        return loadDelegatingNode();
    }

    private static final Class loadDelegatingNode() {
        try {
            return Class.forName("androidx.compose.ui.node.DelegatingNode");
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private static final Class loadDrawBehindNode() {
        try {
            return Class.forName("androidx.compose.ui.draw.DrawBackgroundModifier");
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private static final Method loadDrawModifierNodeDraw() {
        try {
            // Looks up draw(DrawScope) on the DrawModifierNode class, which is read through its
            // delegate.
            return getDrawModifierNode().getMethod("draw", DrawScope.class);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private static final Class loadDrawModifierNode() {
        try {
            return Class.forName("androidx.compose.ui.node.DrawModifierNode");
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private static final boolean draws(Object receiver) throws IllegalAccessException, InvocationTargetException {
        // Checks run in this order because a BackwardsCompatNode may implement DrawModifierNode
        // even when its wrapped element does not draw. Such a node counts only when its element is
        // a DrawModifier.
        if (!getDrawModifierNode().isInstance(receiver)) {
            return false;
        } else if (!getBackwardsCompatNode().isInstance(receiver)) {
            return true;
        } else {
            Object element = getBackwardsCompatNodeElement().invoke(receiver);
            return element instanceof DrawModifier;
        }
    }

    public static Method layoutNodeLayoutDirectionMethod() {
        return loadLayoutNodeLayoutDirection();
    }

    public static Method backwardsCompatNodeElementMethod() {
        return loadBackwardsCompatNodeElement();
    }

    private static final Class<?> getBackwardsCompatNode() {
        // Reading the delegate's value runs its initializer on first access. A loader failure then
        // surfaces here.
        return (Class) backwardsCompatNode$delegate.getValue();
    }

    private static final Method getBackwardsCompatNodeElement() {
        return (Method) backwardsCompatNodeElement$delegate.getValue();
    }

    private static final Class<?> getDelegatingNode() {
        return (Class) delegatingNode$delegate.getValue();
    }

    private static final Class<?> getDrawBehindNode() {
        return (Class) drawBehindNode$delegate.getValue();
    }

    private static final Class<?> getDrawModifierNode() {
        return (Class) drawModifierNode$delegate.getValue();
    }

    private static final Method getDrawModifierNodeDraw() {
        return (Method) drawModifierNodeDraw$delegate.getValue();
    }

    private static final Class<?> getLayoutNode() {
        return (Class) layoutNode$delegate.getValue();
    }

    private static final Method getLayoutNodeDensity() {
        return (Method) layoutNodeDensity$delegate.getValue();
    }

    private static final Method getLayoutNodeLayoutDirection() {
        return (Method) layoutNodeLayoutDirection$delegate.getValue();
    }

    public static Method layoutNodeDensityMethod() {
        return loadLayoutNodeDensity();
    }

    public static Object nextNode(NodeChainAccess nodeChain, Object node) {
        return childOf(nodeChain, node);
    }

    public static Method drawModifierNodeDrawMethod() {
        return loadDrawModifierNodeDraw();
    }

    public static Class drawModifierNodeClass() {
        return loadDrawModifierNode();
    }

    private static final Method loadLayoutNodeDensity() {
        try {
            return getLayoutNode().getMethod("getDensity");
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private static final Method loadLayoutNodeLayoutDirection() {
        try {
            return getLayoutNode().getMethod("getLayoutDirection");
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private static final Class loadLayoutNode() {
        try {
            return Class.forName("androidx.compose.ui.node.LayoutNode");
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public static final boolean paintsSolidFill(LayoutInfo receiver) {
        try {
            // Shares the accessor cache with the image masking code. A null result means there is
            // no node chain, and the answer is false.
            NodeChainAccess nodeChain = ComposeImageMaskKt.nodeChain(receiver);

            if (nodeChain != null) {
                Object outerNodes = nodeChain.getNodes().invoke(receiver);
                Object localNodeChildOrNull = nodeChain.getHead().invoke(outerNodes);
                Transform nextNode = new Transform(3, nodeChain);

                // Lists the chain from its head onward, and an empty list when the head is null.
                List nodes = Sequences.toList(localNodeChildOrNull == null ? EmptySequence.INSTANCE : new MappedSequence(new SourceWrapper(16, localNodeChildOrNull), nextNode));

                // Holds the nodes that draw, in chain order, as decided by draws. These are the
                // only nodes replayed later.
                List provenNodes = new ArrayList<>();
                for (Object node : nodes) {
                    if (draws(node)) {
                        provenNodes.add(node);
                    }
                }

                // Any DelegatingNode anywhere in the chain rules out a solid fill. This includes
                // nodes that do not draw.
                for (Object node : nodes) {
                    if (getDelegatingNode().isInstance(node)) {
                        return false;
                    }
                }

                // Only background draws are replayed.
                for (Object node : provenNodes) {
                    // Only the class loaded by getDrawBehindNode is accepted. Any other drawing
                    // node returns false before anything is drawn.
                    if (!getDrawBehindNode().isInstance(node)) {
                        return false;
                    }
                }

                List<ModifierInfo> modifierInfo = receiver.getModifierInfo();
                for (ModifierInfo it : modifierInfo) {
                    // Every modifier must have no extra data and a size equal to the node's width
                    // and height packed into one long: width in the high 32 bits, height in the
                    // low 32. For example, 100 by 50 packs to (100 << 32) | 50 = 429496729650. The
                    // mask keeps a negative height from spreading sign bits into the width half.
                    if (it.getExtra() == null && it.getCoordinates().getSize_YbymL2g()
                            == ((long) receiver.getWidth() << 32 | receiver.getHeight() & 0xffffffffL)) {
                        continue;
                    }
                    return false;
                }

                // The recorder is sized to the node, so the draws are judged against the node's
                // full bounds.
                SolidFillRecorder canvas = new SolidFillRecorder(receiver.getWidth(), receiver.getHeight());
                // Density and layout direction come from the layout node itself, so the replay
                // uses the same units and direction.
                Object value = getLayoutNodeDensity().invoke(receiver);
                Density density = (Density) value;
                value = getLayoutNodeLayoutDirection().invoke(receiver);
                LayoutDirection layoutDirection = (LayoutDirection) value;
                DrawContext drawContext = new DrawContext();

                long size = Size.pack(canvas.getWidth(), canvas.getHeight());
                DrawParams params = drawContext.drawParams;
                // The previous draw parameters are saved here and put back after the replay.
                Density previousDensity = params.density;
                LayoutDirection previousLayoutDirection = params.layoutDirection;
                CanvasBase previousCanvas = params.canvas;
                long previousSize = params.size;
                params.density = density;
                params.layoutDirection = layoutDirection;
                params.canvas = canvas;
                params.size = size;
                // The save/restore pair keeps any canvas state changed by the replayed draws
                // inside this block.
                canvas.save();
                // Content drawing is suppressed, so only each node's own drawing reaches the
                // recorder.
                DrawScope drawScope = withoutContent(drawContext);

                for (Object node : provenNodes) {
                    // Draws run in chain order, so later backgrounds paint over earlier ones on
                    // the recorder.
                    getDrawModifierNodeDraw().invoke(node, drawScope);
                }

                canvas.restore();
                params.density = previousDensity;
                params.layoutDirection = previousLayoutDirection;
                params.canvas = previousCanvas;
                params.size = previousSize;

                // The answer depends entirely on what the recorder saw during the draws above.
                return canvas.isSolidFill();
            } else {
                return false;
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private static final Object childOf(NodeChainAccess nodeChain, Object node) {
        try {
            // Fails if the chain has no child accessor or the call itself fails, and the error
            // leaves unchecked.
            return nodeChain.getChild().invoke(node);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Forwards all calls to the receiver except those declared by the scope itself, so content is not drawn.
    private static final DrawScope withoutContent(DrawContentSource receiver) {
        // Methods declared directly on DrawScope return null. Any other call, such as a method
        // inherited from another interface, is forwarded to the receiver.
        InvocationHandler handler = (o, method, args) -> {
            if (Comparisons.areEqual(method.getDeclaringClass(), DrawScope.class)) {
                return null;
            } else {
                try {
                    // Reflection passes null arguments for zero-argument methods, so an empty
                    // array is used in their place.
                    if (args == null) {
                        args = new Object[0];
                    }
                    return method.invoke(receiver, Arrays.copyOf(args, args.length));
                } catch (InvocationTargetException e) {
                    // The target exception is unwrapped, so callers see the exception the
                    // forwarded method threw, not a reflection wrapper.
                    throw e.getTargetException();
                }
            }
        };

        // The proxy implements only DrawScope and uses DrawScope's own class loader.
        Object proxy = Proxy.newProxyInstance(
                DrawScope.class.getClassLoader(), new Class[] { DrawScope.class }, handler
        );

        return (DrawScope) proxy;
    }

    // Rethrows checked exceptions unchecked, as Kotlin does.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        // Only the delegates are built here, each with LazyMode.NONE and its own Initializer.
        // Their values are produced when a getter first reads them.
        Initializer drawModifierNodeInitializer = new Initializer(2);
        LazyMode mode = LazyMode.NONE;
        drawModifierNode$delegate = Lazies.lazy(mode, drawModifierNodeInitializer);
        delegatingNode$delegate = Lazies.lazy(mode, new Initializer(3));
        drawModifierNodeDraw$delegate = Lazies.lazy(mode, new Initializer(4));
        backwardsCompatNode$delegate = Lazies.lazy(mode, new Initializer(5));
        backwardsCompatNodeElement$delegate = Lazies.lazy(mode, new Initializer(6));
        drawBehindNode$delegate = Lazies.lazy(mode, new Initializer(7));
        layoutNode$delegate = Lazies.lazy(mode, new Initializer(8));
        layoutNodeLayoutDirection$delegate = Lazies.lazy(mode, new Initializer(9));
        layoutNodeDensity$delegate = Lazies.lazy(mode, new Initializer(1));
    }
}
