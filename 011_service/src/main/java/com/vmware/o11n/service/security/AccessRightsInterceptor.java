/*
 * Enforces annotation-driven access rules around intercepted method calls and filters what those
 * calls return. Each call takes the user token from the current security context and runs the
 * local-invocation check. It then runs the administrator check and the access-rights check,
 * proceeds to the target, and finally prunes the result according to AccessRightsFiltered.
 * Access-rights restrictions come from an AccessRightsRestricted annotation on a parameter or on
 * the method, and are cached per Method in a map guarded by synchronizing on it. Internal users
 * skip the admin and access-rights checks and result filtering, but must call locally.
 */
package com.vmware.o11n.service.security;

import ch.dunes.model.IModelObject;
import ch.dunes.model.ModelObjectHandle;
import ch.dunes.model.ar.AccessRights;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.tagging.IObjectCommand;
import ch.dunes.model.users.VSOInternalUser;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.util.NotAuthorizedException;

import com.vmware.o11n.security.annotations.AccessRightsActions;
import com.vmware.o11n.security.annotations.AccessRightsFiltered;
import com.vmware.o11n.security.annotations.AccessRightsRestricted;
import com.vmware.o11n.security.annotations.AdminRestricted;
import com.vmware.o11n.security.annotations.LocalRestricted;
import com.vmware.o11n.security.auth.IVcoUserToken;
import com.vmware.o11n.security.support.SecurityContextHolder;

import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.stereotype.Component;

/**
 * Checks for required access rights before each method invocation, if method is annotated.
 * Will also filter collection results for methods where required,
 * and modify the return value in case of DunesQueryResult
 */
@Component("accessRightsInterceptor")
public class AccessRightsInterceptor implements MethodInterceptor {
    private final static Logger log = LoggerFactory.getLogger(AccessRightsInterceptor.class);

    /**
     * Answers hasRights and isOwner for model object handles; invoke refuses to run when it was
     * not injected.
     */
    @Autowired
    private AccessRightsVerifier accessRightsVerifier;

    /**
     * Holds null as well as real restrictions, so containsKey separates "looked up, none found"
     * from "not yet looked up"; shared across threads, so every access locks the map itself.
     */
    private Map<Method, AccessRightsRestriction> methodRestrictionsCache = new HashMap<Method, AccessRightsRestriction>();

    /**
     * Fails fast with IllegalStateException when the verifier is missing, before reading the user,
     * then delegates with the token from the security context.
     */
    @Override
    public Object invoke(MethodInvocation mi) throws Throwable {
        if (accessRightsVerifier == null) {
            throw new IllegalStateException("AccessRights interceptor is not setup correctly");
        }

        IVcoUserToken loggedInUser = getUser();
        return invoke(mi, loggedInUser);
    }

    /**
     * Order matters: the local check applies to every user, including internal ones, then the
     * admin and access-rights checks run. A NotAuthorizedException from any of them stops the call
     * before proceed, so the target never runs. Only a returned value reaches the filtering step.
     */
    protected Object invoke(MethodInvocation mi, IVcoUserToken loggedInUserToken) throws RemoteException, Throwable {
        final Method method = mi.getMethod();
        final Object[] args = mi.getArguments();

        checkLocalRestriction(mi, loggedInUserToken);
        beforeMethodCall(method, args, loggedInUserToken);

        Object result = mi.proceed();

        return afterMethodCall(method, args, result, loggedInUserToken);
    }

    private IVcoUserToken getUser() {
        return SecurityContextHolder.currentSecurityConext().getUserToken();
    }

    /**
     * The invocation argument is not consulted; the answer depends only on whether the current
     * security context is internal.
     */
    private boolean isLocal(MethodInvocation mi) {
        // the invocation counts as local if the current security context is internal
        return SecurityContextHolder.currentSecurityConext().isInternal();
    }

    /**
     * The debug message is formatted only when debug logging is on, since formatting walks the
     * parameter types.
     */
    private void beforeMethodCall(Method m, Object[] args, IVcoUserToken loggedInUser) throws NotAuthorizedException {
        if (log.isDebugEnabled()) {
            log.debug(MessageFormat.format("Calling method {0}...", formatMethodSignature(m)));
        }

        // Internal users have already been confined to local calls by checkLocalRestriction, so
        // they bypass the admin and access-rights checks here.
        if (loggedInUser.getVcoUser() instanceof VSOInternalUser) {
            return;
        }

        checkAdminRestriction(m, loggedInUser);
        checkAccessRightsRestriction(m, args, loggedInUser);
    }

    /**
     * Internal users are rejected on any non-local call whether or not the method is annotated,
     * then return early. Other users are checked only when LocalRestricted is found on the method.
     */
    private void checkLocalRestriction(MethodInvocation mi, IVcoUserToken userToken) throws NotAuthorizedException {
        Method m = mi.getMethod();

        if (userToken.getVcoUser() instanceof VSOInternalUser) {
            if (!isLocal(mi)) {
                throw new NotAuthorizedException(MessageFormat.format(
                        "Remote method calls are forbiden for internal User. Call {0} method",
                        formatMethodSignature(m)));
            }
            return;
        }

        if (null == AnnotationUtils.findAnnotation(m, LocalRestricted.class)) {
            return;
        }

        log.debug("Method has LocalRestricted annotation");

        if (!isLocal(mi)) {
            throw new NotAuthorizedException(MessageFormat.format(
                    "Method {0} has local invocation restriction setup, but the invocation seems to be remote",
                    formatMethodSignature(m)));
        }
    }

    /**
     * Passes unannotated methods through; for AdminRestricted ones only a user whose
     * hasAdminRights is true gets past, others get NotAuthorizedException.
     */
    private void checkAdminRestriction(Method m, IVcoUserToken userToken) throws NotAuthorizedException {
        AdminRestricted annotation = AnnotationUtils.findAnnotation(m, AdminRestricted.class);

        if (annotation == null) {
            return;
        }

        log.debug("Method has AdminRestricted annotation");

        if (userToken.getVcoUser().hasAdminRights()) {
            return;
        }

        // The doubled quote is MessageFormat escaping and prints as a single apostrophe.
        throw new NotAuthorizedException(MessageFormat.format(
                "User {0} doesn''t have required administrator rights for calling {1} method",
                userToken.getVcoUser(), formatMethodSignature(m)));
    }

    /**
     * Builds the name followed by simple parameter type names, each followed by a comma; for
     * example foo(String, int) becomes "foo(String,int,)" and a no-arg bar becomes "bar()".
     */
    private static String formatMethodSignature(Method m) {
        StringBuilder sb = new StringBuilder();
        sb.append(m.getName()).append('(');

        for (Class<?> parameterType : m.getParameterTypes()) {
            sb.append(parameterType.getSimpleName()).append(',');
        }

        sb.append(')');
        return sb.toString();
    }

    /**
     * Methods with no restriction pass; otherwise a refused call becomes a NotAuthorizedException
     * rather than a false result.
     */
    private void checkAccessRightsRestriction(Method m, Object[] args, IVcoUserToken user)
            throws NotAuthorizedException {
        AccessRightsRestriction description = getAccessRightsRestriction(m);
        if (description == null) {
            return;
        }
        log.debug(MessageFormat.format("Found AccessRightsRestricted ({0}) on method {1}", description.toString(),
                formatMethodSignature(m)));

        if (!description.isCallAllowedFor(user, args)) {
            accessRightsCheckFailed(user, description, m.getName());
        }
    }

    /**
     * Never returns normally, because it always throws; callers rely on that to stop at the
     * failure point.
     */
    private void accessRightsCheckFailed(IVcoUserToken user, AccessRightsRestriction restriction, String methodName)
            throws NotAuthorizedException {
        throw new NotAuthorizedException(MessageFormat.format(
                "User {0} doesn''t have required access rights ({1}) for calling {2} method", user.getVcoUser(),
                restriction, methodName));
    }

    /**
     * A restriction found on a parameter wins over one on the method. Two threads may both miss
     * the cache and derive the restriction, each storing its own result. A derivation that throws
     * IllegalArgumentException stores nothing, so that method fails the same way on every call.
     */
    private AccessRightsRestriction getAccessRightsRestriction(Method m) {
        synchronized (methodRestrictionsCache) {
            if (methodRestrictionsCache.containsKey(m)) {
                return methodRestrictionsCache.get(m);
            }
        }

        AccessRightsRestriction description = getRestrictionFromMethodParameters(m.getDeclaringClass(), m);

        if (description == null) {
            description = getRestrictionFromMethod(m);
        }

        synchronized (methodRestrictionsCache) {
            methodRestrictionsCache.put(m, description);
        }
        return description;
    }

    /**
     * Resolves the public method with the same name and parameter types on declaringClass, then
     * scans parameters left to right. The first parameter carrying AccessRightsRestricted decides
     * the restriction, using its index. A SecurityException or NoSuchMethodException ends the
     * search with null for this branch. Otherwise the search recurses into each interface in
     * declaration order, then up the superclass chain, stopping before Object.
     */
    private AccessRightsRestriction getRestrictionFromMethodParameters(Class<?> declaringClass, Method m) {
        try {
            Method realMethod = declaringClass.getMethod(m.getName(), m.getParameterTypes());

            Annotation[][] allAnnotations = realMethod.getParameterAnnotations();

            for (int i = 0; i < allAnnotations.length; ++i) {
                for (Annotation annotation : allAnnotations[i]) {
                    if (annotation.annotationType().equals(AccessRightsRestricted.class)) {
                        return generateAccessRightsRestriction(realMethod, (AccessRightsRestricted) annotation, i);
                    }
                }
            }
        } catch (SecurityException e) {
            return null;
        } catch (NoSuchMethodException e) {
            return null;
        }

        // No annotated parameter on this class - check the interfaces and the superclass
        for (Class<?> implementedInterface : declaringClass.getInterfaces()) {
            AccessRightsRestriction restriction = getRestrictionFromMethodParameters(implementedInterface, m);
            if (restriction != null) {
                return restriction;
            }
        }

        Class<?> superClass = declaringClass.getSuperclass();
        if (superClass != null && !superClass.equals(Object.class)) {
            return getRestrictionFromMethodParameters(superClass, m);
        }

        return null;
    }

    /**
     * Method-level rules, in order: type plus id gives a fixed handle; id without type is
     * rejected; a parameterless method is checked against the server root; otherwise the first
     * parameter is the restricted one.
     */
    private AccessRightsRestriction getRestrictionFromMethod(Method m) {
        AccessRightsRestricted annotation = AnnotationUtils.findAnnotation(m,
                AccessRightsRestricted.class);
        if (annotation == null) {
            return null;
        }
        if (!annotation.id().isEmpty()) {
            if (!annotation.type().isEmpty()) {
                // type and id are explicitly provided, e.g. if the access rights only depend on the fixed parameters
                // (e.g. whether user has Server ADMIN rights)
                final String type = annotation.type();
                final String id = annotation.id();
                // The handle ignores the call arguments, so every invocation is checked against
                // the same object.
                return new AbstractParameterRightsRestriction(m, annotation.value(), annotation.sameUser()) {
                    @Override
                    public ModelObjectHandle getModelHandle(Object[] args) {
                        return new ModelObjectHandle(type, id);
                    }
                };
            } else {
                // An id alone cannot build a handle, so the annotation is rejected with
                // IllegalArgumentException when the restriction is first derived.
                throw new IllegalArgumentException(MessageFormat.format("Bean method ''{0}'' has been annotated with "
                        + (AccessRightsRestricted.class.getSimpleName())
                        + " with ''id'' specified, but without ''type''", m.getName()));
            }
        }
        if (m.getParameterTypes().length == 0) {
            // special case: method is annotated w/ restriction but does not have parameters corresponding to Dunes
            // objects, such as model object handles.
            // We assume that access is restricted for the whole server, i.e root object.
            return new AbstractParameterRightsRestriction(m, annotation.value(), annotation.sameUser()) {
                @Override
                public ModelObjectHandle getModelHandle(Object[] args) {
                    return new ModelObjectHandle("VSOServer", "_ROOT");
                }
            };
        }
        // A method-level annotation on a method with parameters always applies to parameter index
        // 0.
        final int restrictedParameter = 0;
        return generateAccessRightsRestriction(m, annotation, restrictedParameter);
    }

    /**
     * Picks how to turn the argument at restrictedParameter into a handle, testing the declared
     * parameter type in this order: AccessRights, DunesObject, IObjectCommand, then String.
     * Unsupported types, and a youngster flag on String or other parameter types, throw
     * IllegalArgumentException while the restriction is derived. They fail at that point rather
     * than when rights are checked.
     */
    private AccessRightsRestriction generateAccessRightsRestriction(final Method m, AccessRightsRestricted annotation,
            final int restrictedParameter) {
        Class<?> parameterType = m.getParameterTypes()[restrictedParameter];
        if (AccessRights.class.isAssignableFrom(parameterType)) {
            return new AbstractParameterRightsRestriction(m, annotation.value(), annotation.sameUser()) {
                @Override
                public ModelObjectHandle getModelHandle(Object[] args) {
                    // Access rights are checked against their owner, so the handle carries only
                    // the owner id and a null type.
                    return new ModelObjectHandle(null, ((AccessRights) args[restrictedParameter]).getOwnerId());
                }
            };
        } else if (DunesObject.class.isAssignableFrom(parameterType)) {
            // Read once here so each call reuses the flag without consulting the annotation again.
            final boolean youngster = annotation.youngster();
            return new AbstractParameterRightsRestriction(m, annotation.value(), annotation.sameUser()) {
                @Override
                public ModelObjectHandle getModelHandle(Object[] args) {
                    DunesObject owner = (DunesObject) args[restrictedParameter];
                    // An object whose id is still null is checked against its parent handle, and
                    // youngster forces the parent even when an id exists; an object with an id and
                    // youngster false is checked against itself.
                    return (youngster || owner.getId() == null) ? owner.getParentObjectHandle() : owner
                            .getObjectHandle();
                }
            };
        } else if (IObjectCommand.class.isAssignableFrom(parameterType)) {
            // Only this variant passes restrictedTypes, so for command arguments handle types
            // outside that list are allowed without a rights check.
            return new AbstractParameterRightsRestriction(m, annotation.value(), annotation.sameUser(),
                    annotation.restrictedTypes()) {
                @Override
                public ModelObjectHandle getModelHandle(Object[] args) {
                    IObjectCommand objectCommand = (IObjectCommand) args[restrictedParameter];
                    String objectType = objectCommand.getObjectUri().getDunesObjectName();
                    String objectId = objectCommand.getObjectUri().getId();
                    // the "Action" type is checked as ScriptModule
                    if ("Action".equals(objectType)) {
                        objectType = "ScriptModule";
                    }
                    return new ModelObjectHandle(objectType, objectId);
                }
            };
        } else if (annotation.youngster()) {
            // Youngster only changes behaviour for DunesObject parameters; with AccessRights or
            // IObjectCommand it is ignored, and for any later type it is rejected here.
            throw new IllegalArgumentException(MessageFormat.format("Bean method ''{0}'' contains "
                    + AccessRightsRestricted.class.getSimpleName()
                    + " annotation with ''youngster'' = true, but its parameter is not of the supported types",
                    formatMethodSignature(m)));
        } else if (String.class.equals(parameterType)) {
            // The annotation supplies the type and the String argument supplies the id, so a
            // missing type is rejected when the restriction is derived.
            final String ownerType = annotation.type();
            if (ownerType.isEmpty()) {
                throw new IllegalArgumentException(MessageFormat.format("Bean method ''{0}'' contains "
                        + AccessRightsRestricted.class.getSimpleName()
                        + " annotation without ''type'' specified, but the corresponding parameter is String", m
                        .getName()));
            }
            return new AbstractParameterRightsRestriction(m, annotation.value(), annotation.sameUser()) {
                @Override
                public ModelObjectHandle getModelHandle(Object[] args) {
                    final String id = (String) args[restrictedParameter];
                    return new ModelObjectHandle(ownerType, id);
                }
            };
        } else {
            throw new IllegalArgumentException(MessageFormat.format("Bean method ''{0}'' contains "
                    + AccessRightsRestricted.class.getSimpleName()
                    + " annotation but the parameter type is not supported: {1}", m.getName(), parameterType));
        }
    }

    /**
     * Null results come back as null and internal users get the unfiltered result; only other
     * users' results go through filtering.
     */
    private Object afterMethodCall(Method m, Object[] args, Object result, IVcoUserToken userToken)
            throws RemoteException {
        if (result == null) {
            return null;
        }

        if (userToken.getVcoUser() instanceof VSOInternalUser) {
            return result;
        }

        result = filterResult(m, result, userToken);
        return result;
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    private Object filterResult(Method m, Object result, IVcoUserToken user) {
        AccessRightsFiltered annotation = AnnotationUtils.findAnnotation(m,
                AccessRightsFiltered.class);
        if (annotation == null) {
            return result;
        }

        AccessRightsActions rights = annotation.value();
        boolean sameUser = annotation.sameUser();
        // An empty restrictedTypes set means every handle type is checked, as isRestrictedType
        // treats it.
        Set<String> restrictedTypes = new HashSet<String>(Arrays.asList(annotation.restrictedTypes()));

        if (result instanceof Collection<?>) {
            if (!sameUser && annotation.sameUserRestrictedTypes().length > 0) {
                sameUser = isSameUserRestricted((Collection<?>) result, annotation.sameUserRestrictedTypes());
            }
            return filterCollectionResult((Collection<?>) result, user, rights, sameUser, restrictedTypes);
        } else if (result.getClass().isArray()) {
            return filterArrayResult(result, user, rights, sameUser, restrictedTypes);
        } else if (result instanceof DunesQueryResult) {
            DunesQueryResult queryResult = (DunesQueryResult) result;
            List<?> elements = queryResult.getElements();
            if (!sameUser && annotation.sameUserRestrictedTypes().length > 0) {
                sameUser = isSameUserRestricted(elements, annotation.sameUserRestrictedTypes());
            }
            // Taken before filtering, because filtering without a cap removes entries from this
            // same list in place.
            int originalSize = elements.size();
            List<?> filteredElements = null;

            // Filter elements up to max count!
            if (queryResult.getMaxResultCount() <= 0) {
                filteredElements = filterCollectionResult(elements, user, rights, sameUser, restrictedTypes);
            } else {
                filteredElements = filterCollectionResult(elements, user, rights, sameUser,
                        queryResult.getMaxResultCount(), restrictedTypes);
            }

            long totalCount = queryResult.getTotalCount();
            // The total shrinks by the number of dropped elements, and -1 stays -1. For example,
            // total 50 with 20 elements of which 15 are kept gives 45.
            long newTotalCount = totalCount != -1 ? totalCount - (originalSize - filteredElements.size()) : totalCount;
            // A new query result is returned around the filtered list and the adjusted total.
            return new DunesQueryResult((List) filteredElements, newTotalCount);
        } else {
            if (!sameUser && result instanceof DunesObject && annotation.sameUserRestrictedTypes().length > 0) {
                sameUser = isSameUserRestricted((DunesObject) result, annotation.sameUserRestrictedTypes());
            }
            return filterSingleResult(result, user, rights, sameUser, restrictedTypes);
        }
    }

    /**
     * Only the first element is inspected, on the assumption that the collection holds one type;
     * an empty collection or a non-DunesObject first element gives false.
     */
    private boolean isSameUserRestricted(Collection<?> result, String[] restrictedTypes) {
        Iterator<?> collectionIter = result.iterator();
        if (collectionIter.hasNext()) {
            Object obj = collectionIter.next();
            if (obj instanceof DunesObject) {
                String objName = ((DunesObject) obj).getDunesObjectName();
                for (String restrictedType : restrictedTypes) {
                    if (restrictedType.equals(objName)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean isSameUserRestricted(DunesObject result, String[] restrictedTypes) {
        String objName = result.getDunesObjectName();
        for (String restrictedType : restrictedTypes) {
            if (restrictedType.equals(objName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the result itself when allowed and null when not, which is how the collection
     * filters decide removal. Anything that is not an IModelObject raises
     * IllegalArgumentException. Inside a collection, that exception fails the whole call rather
     * than dropping the element.
     */
    private Object filterSingleResult(Object result, IVcoUserToken userToken, AccessRightsActions rights,
            boolean sameUser, Set<String> restrictedTypes) {
        if (result instanceof IModelObject) {
            ModelObjectHandle handle;
            if (result instanceof AccessRights) {
                // access rights are checked against the object that owns them
                handle = new ModelObjectHandle(null, ((AccessRights) result).getOwnerId());
            } else {
                handle = ((IModelObject) result).getObjectHandle();
            }

            // Types outside a non-empty restrictedTypes set are returned without consulting the
            // verifier.
            if (!isRestrictedType(handle.getType(), restrictedTypes)) {
                return result;
            }

            if (!accessRightsVerifier.hasRights(handle, userToken, rights)) {
                return null;
            }

            // With sameUser the user must both hold the rights and own the object.
            if (sameUser && !accessRightsVerifier.isOwner(handle, userToken)) {
                return null;
            }
        } else {
            throw new IllegalArgumentException(MessageFormat.format(
                    "Method was annotated with {0}, but its return value is not supported: {1}",
                    AccessRightsFiltered.class.getSimpleName(), result.getClass()));
        }

        return result;
    }

    /**
     * True when the set is empty or contains the type; for example with {"Workflow"} the type
     * "ScriptModule" gives false and is not checked.
     */
    private boolean isRestrictedType(String type, Set<String> restrictedTypes) {
        if (!restrictedTypes.isEmpty()) {
            if (!restrictedTypes.contains(type)) {
                return false;
            }
        }
        return true;
    }

    private Object filterArrayResult(Object result, IVcoUserToken user, AccessRightsActions rights, boolean sameUser,
            Set<String> restrictedTypes) {
        // The kept elements go into a new array of the same component type, in their order.
        List<Object> filteredResult = filterCollectionResult(new ArrayList<Object>(Arrays.asList((Object[]) result)),
                user, rights, sameUser, restrictedTypes);
        // The array is created with the original component type, so callers receive the same array
        // type they declared.
        return filteredResult.toArray((Object[]) Array.newInstance(result.getClass().getComponentType(),
                filteredResult.size()));
    }

    /**
     * Removes denied elements through the iterator, so the collection must support
     * Iterator.remove; the same instance is returned, not a copy.
     */
    private <T extends Collection<?>> T filterCollectionResult(T result, IVcoUserToken user, AccessRightsActions rights,
            boolean sameUser, Set<String> restrictedTypes) {
        for (Iterator<?> it = result.iterator(); it.hasNext();) {
            Object obj = it.next();
            if (null == filterSingleResult(obj, user, rights, sameUser, restrictedTypes)) {
                it.remove();
            }
        }
        return result;
    }

    /**
     * Builds a new list of at most maxResultCount allowed elements in iteration order, leaving the
     * input untouched. An element is tested before the size check, so with a cap of 2 and three
     * allowed elements the third is checked and then the loop stops.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    private <T extends Collection<?>> T filterCollectionResult(T result, IVcoUserToken user, AccessRightsActions rights,
            boolean sameUser, int maxResultCount, Set<String> restrictedTypes) {
        if (maxResultCount <= 0) {
            return filterCollectionResult(result, user, rights, sameUser, restrictedTypes);
        }
        List<Object> filteredResult = new ArrayList<Object>();
        for (Iterator<?> it = result.iterator(); it.hasNext();) {
            Object obj = it.next();
            if (null == filterSingleResult(obj, user, rights, sameUser, restrictedTypes)) {
                continue;
            }

            if (filteredResult.size() >= maxResultCount) {
                break;
            }

            filteredResult.add(obj);
        }
        // The cast is unchecked; the only caller passes a List, which the ArrayList satisfies.
        return (T) filteredResult;

    }

    private interface AccessRightsRestriction {
        boolean isCallAllowedFor(IVcoUserToken user, Object[] args) throws NotAuthorizedException;
    }

    /**
     * Non-static so it can use the enclosing interceptor's verifier; subclasses only decide which
     * handle the call arguments map to.
     */
    private abstract class AbstractParameterRightsRestriction implements AccessRightsRestriction {
        private final AccessRightsActions rights;
        private final Method method;
        private final boolean sameOwner;
        /**
         * Empty by default, so every handle type is checked unless the four-argument constructor
         * supplies a list.
         */
        private Set<String> restrictedTypes = Collections.emptySet();

        public AbstractParameterRightsRestriction(Method m, AccessRightsActions rights, boolean sameOwner) {
            this.method = m;
            this.rights = rights;
            this.sameOwner = sameOwner;
        }

        public AbstractParameterRightsRestriction(Method m, AccessRightsActions rights, boolean sameOwner,
                String[] restrictedTypes) {
            this(m, rights, sameOwner);
            this.restrictedTypes = new HashSet<String>(Arrays.asList(restrictedTypes));
        }

        /**
         * A null handle throws through accessRightsCheckFailed, so the handle is non-null past
         * that point. Types outside restrictedTypes are allowed. Otherwise the user needs the
         * rights and, when sameOwner is set, ownership too.
         */
        @Override
        public boolean isCallAllowedFor(IVcoUserToken user, Object[] args) throws NotAuthorizedException {
            ModelObjectHandle modelHandle = getModelHandle(args);

            if (modelHandle == null) {
                accessRightsCheckFailed(user, this, method.getName());
            }

            if (!isRestrictedType(modelHandle.getType(), restrictedTypes)) {
                return true;
            }

            if (!accessRightsVerifier.hasRights(modelHandle, user, rights)) {
                return false;
            }

            if (sameOwner) {
                if (!accessRightsVerifier.isOwner(modelHandle, user)) {
                    return false;
                }
            }

            return true;
        }

        protected abstract ModelObjectHandle getModelHandle(Object[] args);

        @Override
        public String toString() {
            // Used in the debug log and in the failure message as the rights followed by the
            // same-owner flag.
            return MessageFormat.format("({0}, {1})", rights.toString(), sameOwner);
        }
    }
}
