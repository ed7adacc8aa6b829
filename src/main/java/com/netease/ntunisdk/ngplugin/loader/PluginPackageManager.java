/*
 * Presents the host app's package manager with one loaded plugin layered over it. Queries about
 * activities, services, receivers, providers, icons, labels, text and resources are answered from
 * the plugin's parsed package data and its own Resources whenever PluginCore reports a loaded
 * plugin and, where a component is named, the plugin knows that class name. Everything else goes
 * to the host manager captured at construction. The loaded plugin is re-read from the PluginCore
 * singleton on each call, so loading or unloading takes effect at once without rebuilding this
 * object. Calls without a plugin match fall through to the host manager unchanged, including the
 * user-scoped variants.
 */
package com.netease.ntunisdk.ngplugin.loader;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ChangedPackages;
import android.content.pm.FeatureInfo;
import android.content.pm.IPackageDataObserver;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.InstantAppInfo;
import android.content.pm.InstrumentationInfo;
import android.content.pm.IntentFilterVerificationInfo;
import android.content.pm.KeySet;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.SharedLibraryInfo;
import android.content.pm.VerifierDeviceIdentity;
import android.content.pm.VersionedPackage;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.UserHandle;
import android.os.storage.VolumeInfo;

import com.netease.ntunisdk.ngplugin.util.NgPluginLog;

import java.util.Arrays;
import java.util.List;

/**
 * Being a concrete PackageManager subclass, it has to implement every abstract method, so most
 * overrides are plain forwards. Only the ones that look up the loaded plugin change behaviour.
 */
public class PluginPackageManager extends PackageManager {
    /**
     * Used only by getActivityIcon as its last fallback, to load the host application's own icon.
     */
    private Context context;
    /**
     * The host's manager, taken from the context once in the constructor. Every fallback and
     * pass-through call lands here.
     */
    private PackageManager delegate;
    
    /**
     * The context must be non-null, because getPackageManager is called on it right away. Any
     * later change to what that context returns is not seen, since the reference is kept rather
     * than fetched on each call.
     */
    public PluginPackageManager(Context context) {
        this.context = context;
        this.delegate = context.getPackageManager();
    }
    
    /**
     * Preferred-activity state is kept only by the host manager; nothing here records it for the
     * plugin.
     */
    @Override
    public void addPackageToPreferred(String packageName) {
        delegate.addPackageToPreferred(packageName);
    }
    
    @Override
    public boolean addPermission(PermissionInfo info) {
        // Permission definitions go straight to the host; the plugin's own declared permissions
        // are not added or consulted here.
        return delegate.addPermission(info);
    }
    
    @Override
    public boolean addPermissionAsync(PermissionInfo info) {
        return delegate.addPermissionAsync(info);
    }
    
    @Override
    public void addPreferredActivity(IntentFilter filter, int match, ComponentName[] set, ComponentName activity) {
        delegate.addPreferredActivity(filter, match, set, activity);
    }
    
    @Override
    public boolean canRequestPackageInstalls() {
        return delegate.canRequestPackageInstalls();
    }
    
    @Override
    public String[] canonicalToCurrentPackageNames(String[] packageNames) {
        // Name translation is left to the host, so a plugin package name that the system does not
        // know comes back as the host manager reports it.
        return delegate.canonicalToCurrentPackageNames(packageNames);
    }
    
    @Override
    public int checkPermission(String permName, String packageName) {
        // Answered for exactly the package name given. A plugin package name is not mapped to the
        // host package before asking.
        return delegate.checkPermission(permName, packageName);
    }
    
    @Override
    public int checkSignatures(int uid1, int uid2) {
        // Signature comparisons are made by the host on real installed packages or uids; the
        // plugin's signatures play no part.
        return delegate.checkSignatures(uid1, uid2);
    }
    
    @Override
    public int checkSignatures(String packageName1, String packageName2) {
        return delegate.checkSignatures(packageName1, packageName2);
    }
    
    @Override
    public void clearInstantAppCookie() {
        delegate.clearInstantAppCookie();
    }
    
    @Override
    public void clearPackagePreferredActivities(String packageName) {
        delegate.clearPackagePreferredActivities(packageName);
    }
    
    @Override
    public String[] currentToCanonicalPackageNames(String[] packageNames) {
        return delegate.currentToCanonicalPackageNames(packageNames);
    }
    
    @Override
    public void extendVerificationTimeout(int id, int verificationCodeAtTimeout, long millisecondsToDelay) {
        delegate.extendVerificationTimeout(id, verificationCodeAtTimeout, millisecondsToDelay);
    }
    
    @Override
    public Drawable getActivityBanner(ComponentName component) throws NameNotFoundException {
        // The component must be non-null here, because toShortString is called before any check.
        NgPluginLog.logDebug("PluginPackageManager", "getActivityBanner : " + component.toShortString());
        LoadedPlugin plugin = PluginCore.getInstance().getLoadedPlugin();
        // The ternary keeps findActivityInfo from running when no plugin is loaded. Lookup is by
        // class name only, so the component's package name is ignored.
        ActivityInfo info = plugin != null ? plugin.findActivityInfo(component.getClassName()) : null;
        if (info != null) {
            // The banner id belongs to the plugin's resource table, so it is resolved through
            // plugin.resources. Once the plugin knows the activity there is no fallback to the
            // host, even if the id is missing.
            return plugin.resources.getDrawable(info.banner);
        } else {
            return delegate.getActivityBanner(component);
        }
    }
    
    @Override
    public Drawable getActivityBanner(Intent intent) throws NameNotFoundException {
        // Intents without an explicit component skip the plugin entirely and are resolved by the
        // host, because only a class name can be matched against the plugin.
        LoadedPlugin plugin = PluginCore.getInstance().getLoadedPlugin();
        ComponentName componentName = intent.getComponent();
        if (plugin != null && componentName != null) {
            ActivityInfo info = plugin.findActivityInfo(componentName.getClassName());
            if (info != null) {
                return plugin.resources.getDrawable(info.banner);
            }
        }
        return delegate.getActivityBanner(intent);
    }
    
    @Override
    public Drawable getActivityIcon(ComponentName component) {
        // A null component is possible when the Intent overload passes an implicit intent's
        // missing component, so the log line guards against it.
        NgPluginLog.logDebug("PluginPackageManager", "getActivityIcon : " + (component != null ? component.toShortString() : null));
        // Fallback chain: plugin icon, then host icon, then the host app icon. Each step runs only
        // if the one before left ret null.
        LoadedPlugin plugin = PluginCore.getInstance().getLoadedPlugin();
        Drawable ret = null;
        if (plugin != null) {
            try {
                // The chain throws a NullPointerException when the component is null or is not a
                // plugin activity, because findActivityInfo then yields null. It throws
                // Resources.NotFoundException when the icon id is absent. Either way the catch
                // turns it into a fall-through. Example: a host activity gives null info, E1 is
                // logged, and the host manager is asked.
                ret = plugin.resources.getDrawable(plugin.findActivityInfo(component.getClassName()).icon);
            } catch (Exception ex) {
                NgPluginLog.logWarn("PluginPackageManager", "getActivityIcon E1");
            }
        }
        
        if (ret == null) {
            try {
                // The host can throw NameNotFoundException for a class it does not know, such as a
                // plugin activity whose icon failed to load above. That is also caught, so this
                // method never propagates a lookup failure.
                ret = delegate.getActivityIcon(component);
            } catch (Exception ex) {
                NgPluginLog.logWarn("PluginPackageManager", "getActivityIcon E2");
            }
        }
        
        if (ret == null) {
            // The final fallback is the host application's icon, loaded through the host manager,
            // so an unknown component still gets a drawable instead of an exception.
            ret = context.getApplicationInfo().loadIcon(delegate);
        }
        
        return ret;
    }
    
    @Override
    public Drawable getActivityIcon(Intent intent) {
        // A null component from an implicit intent is fine here, because the ComponentName
        // overload catches the resulting failures and falls back to the host app icon.
        return this.getActivityIcon(intent.getComponent());
    }
    
    @Override
    public ActivityInfo getActivityInfo(ComponentName component, int flags) throws NameNotFoundException {
        NgPluginLog.logDebug("PluginPackageManager", "getActivityInfo ,component = " + component.flattenToString());
        String actName = component.getClassName();
        NgPluginLog.logDebug("PluginPackageManager", "getActivityInfo ,actName = " + actName);
        LoadedPlugin plugin = PluginCore.getInstance().getLoadedPlugin();
        if (plugin != null) {
            ActivityInfo info = plugin.findActivityInfo(actName);
            if (info != null) {
                return info;
            }
            
            // A stub activity is looked up under the plugin activity it stands in for.
            if (StubActivityMapper.isStubClass(actName)) {
                // The mapper turns the stub class name into the name logged as the target, and
                // that name is then looked up in the plugin. So a stub that stands in for a plugin
                // activity reports the plugin activity's info, not the stub's.
                actName = PluginCore.getInstance().getStubActivityMapper().findStubName(actName);
                NgPluginLog.logDebug("PluginPackageManager", "getActivityInfo ,targetActName = " + actName);
                info = plugin.findActivityInfo(actName);
            }
            // This second check is needed because info is still null from the first lookup unless
            // the stub branch found a match.
            if(info != null) {
                return info;
            }
        }
        // Reached when no plugin is loaded, or when neither the direct class name nor the mapped
        // stub name matched a plugin activity.
        return delegate.getActivityInfo(component, flags);
    }
    
    @Override
    public Drawable getActivityLogo(ComponentName component) throws NameNotFoundException {
        // Unlike the Intent overload below, this one never consults the plugin, so the same
        // activity can give different logos depending on which overload is called.
        return delegate.getActivityLogo(component);
    }
    
    @Override
    public Drawable getActivityLogo(Intent intent) throws NameNotFoundException {
        LoadedPlugin plugin = PluginCore.getInstance().getLoadedPlugin();
        ComponentName componentName = intent.getComponent();
        if (plugin != null && componentName != null) {
            ActivityInfo info = plugin.findActivityInfo(componentName.getClassName());
            if (info != null) {
                // Mirrors the Intent banner lookup, using the activity's logo id against the
                // plugin's resources.
                return plugin.resources.getDrawable(info.logo);
            }
        }
        return delegate.getActivityLogo(intent);
    }
    
    @Override
    public List<PermissionGroupInfo> getAllPermissionGroups(int flags) {
        // Permission groups come only from the host; groups the plugin declares are not listed.
        return delegate.getAllPermissionGroups(flags);
    }
    
    @Override
    public Drawable getApplicationBanner(ApplicationInfo info) {
        LoadedPlugin plugin = PluginCore.getInstance().getLoadedPlugin();
        if (plugin != null) {
            return plugin.resources.getDrawable(info.banner);
        }
        return delegate.getApplicationBanner(info);
    }
    
    @Override
    public Drawable getApplicationBanner(String packageName) throws NameNotFoundException {
        LoadedPlugin plugin = PluginCore.getInstance().getLoadedPlugin();
        if (plugin != null) {
            return plugin.resources.getDrawable(plugin.packageInfo.applicationInfo.banner);
        }
        return delegate.getApplicationBanner(packageName);
    }
    
    @Override
    public int getApplicationEnabledSetting(String packageName) {
        return delegate.getApplicationEnabledSetting(packageName);
    }
    
    @Override
    public Drawable getApplicationIcon(ApplicationInfo info) {
        NgPluginLog.logDebug("PluginPackageManager", "getApplicationIcon : " + info.className);
        LoadedPlugin plugin = PluginCore.getInstance().getLoadedPlugin();
        if (plugin != null) {
            return plugin.resources.getDrawable(info.icon);
        }
        return delegate.getApplicationIcon(info);
    }
    
    @Override
    public Drawable getApplicationIcon(String packageName) throws NameNotFoundException {
        LoadedPlugin plugin = PluginCore.getInstance().getLoadedPlugin();
        if (plugin != null) {
            // The requested package name is not compared: any name yields the plugin's application
            // icon while a plugin is loaded.
            return plugin.resources.getDrawable(plugin.packageInfo.applicationInfo.icon);
        }
        return delegate.getApplicationIcon(packageName);
    }
    
    @Override
    public ApplicationInfo getApplicationInfo(String packageName, int flags) throws NameNotFoundException {
        LoadedPlugin plugin = PluginCore.getInstance().getLoadedPlugin();
        if (plugin != null) {
            return plugin.packageInfo.applicationInfo;
        }
        return delegate.getApplicationInfo(packageName, flags);
    }
    
    @Override
    public CharSequence getApplicationLabel(ApplicationInfo info) {
        LoadedPlugin plugin = PluginCore.getInstance().getLoadedPlugin();
        if (plugin != null) {
            try {
                return plugin.resources.getText(info.labelRes);
            } catch (Resources.NotFoundException ex) {
            }
        }
        return delegate.getApplicationLabel(info);
    }
    
    @Override
    public Drawable getApplicationLogo(ApplicationInfo info) {
        // Application logos are not looked up in the plugin; both overloads go to the host.
        return delegate.getApplicationLogo(info);
    }
    
    @Override
    public Drawable getApplicationLogo(String packageName) throws NameNotFoundException {
        return delegate.getApplicationLogo(packageName);
    }
    
    @Override
    public ChangedPackages getChangedPackages(int sequenceNumber) {
        // Change tracking is the system's; loading or unloading a plugin is not reported as a
        // package change.
        return delegate.getChangedPackages(sequenceNumber);
    }
    
    @Override
    public int getComponentEnabledSetting(ComponentName componentName) {
        // Enabled state is known only for components registered with the host manager; plugin-only
        // classes are not tracked here.
        return delegate.getComponentEnabledSetting(componentName);
    }
    
    @Override
    public Drawable getDefaultActivityIcon() {
        // The generic default icon is the system's, and it is the same with or without a plugin.
        return delegate.getDefaultActivityIcon();
    }
    
    @Override
    public Drawable getDrawable(String packageName, int resid, ApplicationInfo appInfo) {
        LoadedPlugin plugin = PluginCore.getInstance().getLoadedPlugin();
        if (plugin != null) {
            return plugin.resources.getDrawable(resid);
        }
        return delegate.getDrawable(packageName, resid, appInfo);
    }
    
    @Override
    public List<ApplicationInfo> getInstalledApplications(int flags) {
        return delegate.getInstalledApplications(flags);
    }
    
    @Override
    public List<PackageInfo> getInstalledPackages(int flags) {
        return delegate.getInstalledPackages(flags);
    }
    
    @Override
    public String getInstallerPackageName(String packageName) {
        if (PluginCore.getInstance().getLoadedPlugin() != null) {
            return PluginCore.getInstance().getContext().getPackageName();
        } else {
            return delegate.getInstallerPackageName(packageName);
        }
    }
    
    @Override
    public byte[] getInstantAppCookie() {
        // Instant-app cookie calls concern the host app only and are not related to the plugin.
        return delegate.getInstantAppCookie();
    }
    
    @Override
    public int getInstantAppCookieMaxBytes() {
        return delegate.getInstantAppCookieMaxBytes();
    }
    
    @Override
    public InstrumentationInfo getInstrumentationInfo(ComponentName className, int flags) throws NameNotFoundException {
        return delegate.getInstrumentationInfo(className, flags);
    }
    
    @Override
    public Intent getLaunchIntentForPackage(String packageName) {
        return delegate.getLaunchIntentForPackage(packageName);
    }
    
    @Override
    public Intent getLeanbackLaunchIntentForPackage(String packageName) {
        return delegate.getLeanbackLaunchIntentForPackage(packageName);
    }
    
    @Override
    public String getNameForUid(int uid) {
        return delegate.getNameForUid(uid);
    }
    
    @Override
    public int[] getPackageGids(String packageName) throws NameNotFoundException {
        return delegate.getPackageGids(packageName);
    }
    
    @Override
    public int[] getPackageGids(String packageName, int flags) throws NameNotFoundException {
        return delegate.getPackageGids(packageName, flags);
    }
    
    @Override
    public PackageInfo getPackageInfo(VersionedPackage versionedPackage, int flags) throws NameNotFoundException {
        NgPluginLog.logDebug("PluginPackageManager", "getPackageInfo ,VersionedPackage = " + versionedPackage.toString());
        LoadedPlugin plugin = PluginCore.getInstance().getLoadedPlugin();
        // Unlike the String overload, neither the package name nor the version in versionedPackage
        // is compared: any request returns the plugin's PackageInfo while a plugin is loaded.
        if (plugin != null) {
            return plugin.packageInfo;
        }
        return delegate.getPackageInfo(versionedPackage, flags);
    }
    
    @Override
    public PackageInfo getPackageInfo(String packageName, int flags) throws NameNotFoundException {
        LoadedPlugin plugin = PluginCore.getInstance().getLoadedPlugin();
        // Returns the plugin's info only when the requested name equals its package name exactly.
        // Example: with plugin com.a.game loaded, asking for com.a.game gets plugin.packageInfo,
        // while the host's name or null goes to the host manager. Flags are not applied to the
        // plugin answer.
        if (plugin != null && plugin.packageInfo != null && plugin.packageInfo.packageName.equals(packageName)) {
            return plugin.packageInfo;
        }
        return delegate.getPackageInfo(packageName, flags);
    }
    
    @Override
    public PackageInstaller getPackageInstaller() {
        // Installs through the returned PackageInstaller are real system installs and do not touch
        // the plugin.
        return delegate.getPackageInstaller();
    }
    
    @Override
    public int getPackageUid(String packageName, int flags) throws NameNotFoundException {
        return delegate.getPackageUid(packageName, flags);
    }
    
    @Override
    public String[] getPackagesForUid(int uid) {
        return delegate.getPackagesForUid(uid);
    }
    
    @Override
    public List<PackageInfo> getPackagesHoldingPermissions(String[] permissions, int flags) {
        return delegate.getPackagesHoldingPermissions(permissions, flags);
    }
    
    @Override
    public PermissionGroupInfo getPermissionGroupInfo(String groupName, int flags) throws NameNotFoundException {
        return delegate.getPermissionGroupInfo(groupName, flags);
    }
    
    @Override
    public PermissionInfo getPermissionInfo(String permName, int flags) throws NameNotFoundException {
        return delegate.getPermissionInfo(permName, flags);
    }
    
    @Override
    public int getPreferredActivities(List<IntentFilter> outFilters, List<ComponentName> outActivities, String packageName) {
        return delegate.getPreferredActivities(outFilters, outActivities, packageName);
    }
    
    @Override
    public List<PackageInfo> getPreferredPackages(int flags) {
        return delegate.getPreferredPackages(flags);
    }
    
    @Override
    public ProviderInfo getProviderInfo(ComponentName component, int flags) throws NameNotFoundException {
        NgPluginLog.logDebug("PluginPackageManager", "getProviderInfo ,ComponentName = " + component.toShortString());
        LoadedPlugin plugin = PluginCore.getInstance().getLoadedPlugin();
        if (plugin != null) {
            ProviderInfo ret = plugin.findProviderInfoByName(component.getClassName());
            if (ret != null) {
                return ret;
            }
        }
        return delegate.getProviderInfo(component, flags);
    }
    
    @Override
    public ActivityInfo getReceiverInfo(ComponentName component, int flags) throws NameNotFoundException {
        // Receivers declared by the plugin are found by class name, and the package of the
        // component is not compared.
        NgPluginLog.logDebug("PluginPackageManager", "getReceiverInfo ,ComponentName = " + component.toShortString());
        LoadedPlugin plugin = PluginCore.getInstance().getLoadedPlugin();
        if (plugin != null) {
            ActivityInfo ret = plugin.findReceiverInfo(component.getClassName());
            if (ret != null) {
                return ret;
            }
        }
        return delegate.getReceiverInfo(component, flags);
    }
    
    @Override
    public Resources getResourcesForActivity(ComponentName activityName) throws NameNotFoundException {
        NgPluginLog.logDebug("PluginPackageManager", "getResourcesForActivity : " + activityName.toShortString());
        LoadedPlugin plugin = PluginCore.getInstance().getLoadedPlugin();
        if (plugin != null) {
            return plugin.resources;
        }
        return delegate.getResourcesForActivity(activityName);
    }
    
    @Override
    public Resources getResourcesForApplication(ApplicationInfo app) throws NameNotFoundException {
        NgPluginLog.logDebug("PluginPackageManager", "getResourcesForApplication : " + app.packageName);
        LoadedPlugin plugin = PluginCore.getInstance().getLoadedPlugin();
        if (plugin != null) {
            return plugin.resources;
        }
        return delegate.getResourcesForApplication(app);
    }
    
    @Override
    public Resources getResourcesForApplication(String packageName) throws NameNotFoundException {
        NgPluginLog.logDebug("PluginPackageManager", "getResourcesForApplication : " + packageName);
        LoadedPlugin plugin = PluginCore.getInstance().getLoadedPlugin();
        if (plugin != null) {
            return plugin.resources;
        }
        return delegate.getResourcesForApplication(packageName);
    }
    
    @Override
    public ServiceInfo getServiceInfo(ComponentName component, int flags) throws NameNotFoundException {
        NgPluginLog.logDebug("PluginPackageManager", "getServiceInfo ,ComponentName = " + component.toShortString());
        LoadedPlugin plugin = PluginCore.getInstance().getLoadedPlugin();
        if (plugin != null) {
            ServiceInfo ret = plugin.findServiceInfo(component.getClassName());
            if (ret != null) {
                return ret;
            }
        }
        return delegate.getServiceInfo(component, flags);
    }
    
    @Override
    public List<SharedLibraryInfo> getSharedLibraries(int flags) {
        // Shared-library and feature queries describe the device and host and have no plugin
        // counterpart.
        return delegate.getSharedLibraries(flags);
    }
    
    @Override
    public FeatureInfo[] getSystemAvailableFeatures() {
        return delegate.getSystemAvailableFeatures();
    }
    
    @Override
    public String[] getSystemSharedLibraryNames() {
        return delegate.getSystemSharedLibraryNames();
    }
    
    @Override
    public CharSequence getText(String packageName, int resid, ApplicationInfo appInfo) {
        LoadedPlugin plugin = PluginCore.getInstance().getLoadedPlugin();
        if (plugin != null) {
            return plugin.resources.getText(resid);
        }
        return delegate.getText(packageName, resid, appInfo);
    }
    
    @Override
    public Drawable getUserBadgedDrawableForDensity(Drawable drawable, UserHandle user, Rect badgeLocation, int badgeDensity) {
        // Badging just decorates the given drawable for a user, so plugin drawables pass through
        // unchanged in kind.
        return delegate.getUserBadgedDrawableForDensity(drawable, user, badgeLocation, badgeDensity);
    }
    
    @Override
    public Drawable getUserBadgedIcon(Drawable drawable, UserHandle user) {
        return delegate.getUserBadgedIcon(drawable, user);
    }
    
    @Override
    public CharSequence getUserBadgedLabel(CharSequence label, UserHandle user) {
        return delegate.getUserBadgedLabel(label, user);
    }
    
    @Override
    public XmlResourceParser getXml(String packageName, int resid, ApplicationInfo appInfo) {
        LoadedPlugin plugin = PluginCore.getInstance().getLoadedPlugin();
        if (plugin != null) {
            return plugin.resources.getXml(resid);
        }
        return delegate.getXml(packageName, resid, appInfo);
    }
    
    @Override
    public boolean hasSystemFeature(String featureName) {
        // Feature and safe-mode checks describe the device, so plugin state does not matter.
        return delegate.hasSystemFeature(featureName);
    }
    
    @Override
    public boolean hasSystemFeature(String featureName, int version) {
        return delegate.hasSystemFeature(featureName, version);
    }
    
    @Override
    public boolean isInstantApp() {
        // Instant-app status is that of the host app or the named installed package.
        return delegate.isInstantApp();
    }
    
    @Override
    public boolean isInstantApp(String packageName) {
        return delegate.isInstantApp(packageName);
    }
    
    @Override
    public boolean isPermissionRevokedByPolicy(String permName, String packageName) {
        return delegate.isPermissionRevokedByPolicy(permName, packageName);
    }
    
    @Override
    public boolean isSafeMode() {
        return delegate.isSafeMode();
    }
    
    @Override
    public List<ResolveInfo> queryBroadcastReceivers(Intent intent, int flags) {
        NgPluginLog.logDebug("PluginPackageManager", "queryBroadcastReceivers : " + intent.toString());
        // If the intent has no component, its selector is used instead. From then on the selector
        // replaces the original intent, including in the host query at the end. Example: a
        // component-less intent whose selector names receiver X is looked up as X, and on a miss
        // the host is asked with the selector.
        ComponentName component = intent.getComponent();
        if (component == null && intent.getSelector() != null) {
            intent = intent.getSelector();
            component = intent.getComponent();
        }
        if (component != null) {
            LoadedPlugin plugin = PluginCore.getInstance().getLoadedPlugin();
            if (plugin != null) {
                // Only an explicit receiver class the plugin declares is answered. Implicit
                // broadcasts are never matched against the plugin's intent filters.
                ActivityInfo info = plugin.findReceiverInfo(component.getClassName());
                if (info != null) {
                    // The ResolveInfo built here carries only activityInfo; fields such as filter,
                    // priority and match are left at their defaults.
                    ResolveInfo resolveInfo = new ResolveInfo();
                    resolveInfo.activityInfo = info;
                    // Arrays.asList returns a fixed-size single-element list, so callers that try
                    // to add or remove entries get an exception.
                    return Arrays.asList(resolveInfo);
                }
            }
        }
        return delegate.queryBroadcastReceivers(intent, flags);
    }
    
    @Override
    public List<ProviderInfo> queryContentProviders(String processName, int uid, int flags) {
        // Provider enumeration by process is left to the host and does not include plugin
        // providers.
        return delegate.queryContentProviders(processName, uid, flags);
    }
    
    @Override
    public List<InstrumentationInfo> queryInstrumentation(String targetPackage, int flags) {
        return delegate.queryInstrumentation(targetPackage, flags);
    }
    
    @Override
    public List<ResolveInfo> queryIntentActivities(Intent intent, int flags) {
        NgPluginLog.logDebug("PluginPackageManager", "queryIntentActivities : " + intent.toString());
        ComponentName component = intent.getComponent();
        // The same selector substitution as in queryBroadcastReceivers, so the host query on a
        // miss also receives the selector intent.
        if (component == null && intent.getSelector() != null) {
            intent = intent.getSelector();
            component = intent.getComponent();
        }
        if (component != null) {
            LoadedPlugin plugin = PluginCore.getInstance().getLoadedPlugin();
            if (plugin != null) {
                // Exact match by class name only. Implicit activity intents reach the plugin only
                // if the host's own resolution happens to cover them.
                ActivityInfo info = plugin.findActivityInfo(component.getClassName());
                if (info != null) {
                    ResolveInfo resolveInfo = new ResolveInfo();
                    resolveInfo.activityInfo = info;
                    return Arrays.asList(resolveInfo);
                }
            }
        }
        return delegate.queryIntentActivities(intent, flags);
    }
    
    @Override
    public List<ResolveInfo> queryIntentActivityOptions(ComponentName caller, Intent[] specifics, Intent intent, int flags) {
        // Chooser-style queries with specific intents are not looked up in the plugin.
        return delegate.queryIntentActivityOptions(caller, specifics, intent, flags);
    }
    
    @Override
    public List<ResolveInfo> queryIntentContentProviders(Intent intent, int flags) {
        // Content-provider intent queries never consult the plugin; resolveContentProvider is the
        // authority-based path into plugin providers.
        return delegate.queryIntentContentProviders(intent, flags);
    }
    
    @Override
    public List<ResolveInfo> queryIntentServices(Intent intent, int flags) {
        NgPluginLog.logDebug("PluginPackageManager", "queryIntentServices : " + intent.toString());
        ComponentName component = intent.getComponent();
        // Services follow the same selector rule as activities and receivers, and the selector is
        // also what the host sees on a miss.
        if (component == null && intent.getSelector() != null) {
            intent = intent.getSelector();
            component = intent.getComponent();
        }
        if (component != null) {
            LoadedPlugin plugin = PluginCore.getInstance().getLoadedPlugin();
            if (plugin != null) {
                ServiceInfo info = plugin.findServiceInfo(component.getClassName());
                if (info != null) {
                    // Only serviceInfo is set, which is the field callers read for service
                    // results; activityInfo stays null.
                    ResolveInfo resolveInfo = new ResolveInfo();
                    resolveInfo.serviceInfo = info;
                    return Arrays.asList(resolveInfo);
                }
            }
        }
        return delegate.queryIntentServices(intent, flags);
    }
    
    @Override
    public List<PermissionInfo> queryPermissionsByGroup(String permissionGroup, int flags) throws NameNotFoundException {
        // Permission queries by group reflect only the installed permission set.
        return delegate.queryPermissionsByGroup(permissionGroup, flags);
    }
    
    @Override
    public void removePackageFromPreferred(String packageName) {
        // Preferred and permission changes pass straight through and are never redirected to the
        // plugin.
        delegate.removePackageFromPreferred(packageName);
    }
    
    @Override
    public void removePermission(String permName) {
        delegate.removePermission(permName);
    }
    
    @Override
    public ResolveInfo resolveActivity(Intent intent, int flags) {
        NgPluginLog.logDebug("PluginPackageManager", "resolveActivity : " + intent.toString());
        LoadedPlugin plugin = PluginCore.getInstance().getLoadedPlugin();
        // Unlike queryIntentActivities, the selector is not consulted here, so a component-less
        // intent with a selector goes straight to the host.
        ComponentName component = intent.getComponent();
        if (plugin != null && component != null) {
            // A plugin hit returns a ResolveInfo with only activityInfo set, and the flags are
            // ignored.
            ActivityInfo info = plugin.findActivityInfo(component.getClassName());
            if (info != null) {
                ResolveInfo resolveInfo = new ResolveInfo();
                resolveInfo.activityInfo = info;
                return resolveInfo;
            }
        }
        return delegate.resolveActivity(intent, flags);
    }
    
    @Override
    public ProviderInfo resolveContentProvider(String authority, int flags) {
        NgPluginLog.logDebug("PluginPackageManager", "resolveContentProvider : " + authority);
        // The lookup is by authority through PluginCore, not through getLoadedPlugin, so it does
        // not depend on the plugin check that other methods make. The flags apply only to the host
        // fallback.
        ProviderInfo info = PluginCore.getInstance().findProviderInfo(authority);
        if (info != null) {
            NgPluginLog.logDebug("PluginPackageManager", "get");
            // A null metaData is only logged. The info is still returned, so callers must tolerate
            // a provider without meta-data.
            if (info.metaData == null) {
                NgPluginLog.logDebug("PluginPackageManager", "bundle == null");
            }
            return info;
        }
        return delegate.resolveContentProvider(authority, flags);
    }
    
    @Override
    public ResolveInfo resolveService(Intent intent, int flags) {
        NgPluginLog.logDebug("PluginPackageManager", "resolveService : " + intent.toString());
        LoadedPlugin plugin = PluginCore.getInstance().getLoadedPlugin();
        ComponentName component = intent.getComponent();
        // Like resolveActivity, this skips selector handling and matches only an explicit
        // component's class name against the plugin's services.
        if (plugin != null && component != null) {
            ServiceInfo info = plugin.findServiceInfo(component.getClassName());
            if (info != null) {
                // Only serviceInfo is filled in, and the flags are not applied to the plugin
                // result.
                ResolveInfo resolveInfo = new ResolveInfo();
                resolveInfo.serviceInfo = info;
                return resolveInfo;
            }
        }
        return delegate.resolveService(intent, flags);
    }
    
    @Override
    public void setApplicationCategoryHint(String packageName, int categoryHint) {
        // Category hints and enabled settings are written to the host's package records only.
        delegate.setApplicationCategoryHint(packageName, categoryHint);
    }
    
    @Override
    public void setApplicationEnabledSetting(String packageName, int newState, int flags) {
        delegate.setApplicationEnabledSetting(packageName, newState, flags);
    }
    
    @Override
    public void setComponentEnabledSetting(ComponentName componentName, int newState, int flags) {
        // Enabling or disabling a plugin-only component goes to the host, which does not know that
        // class.
        delegate.setComponentEnabledSetting(componentName, newState, flags);
    }
    
    @Override
    public void setInstallerPackageName(String targetPackage, String installerPackageName) {
        // While a plugin is loaded the call is silently dropped. This pairs with
        // getInstallerPackageName, which reports the host package in that state.
        if (PluginCore.getInstance().getLoadedPlugin() != null) {
            return;
        } else {
            delegate.setInstallerPackageName(targetPackage, installerPackageName);
        }
    }
    
    @Override
    public void updateInstantAppCookie(byte[] cookie) {
        // Instant-app and install-verification calls concern real packages and pass straight
        // through.
        delegate.updateInstantAppCookie(cookie);
    }
    
    @Override
    public void verifyPendingInstall(int id, int verificationCode) {
        delegate.verifyPendingInstall(id, verificationCode);
    }
    
    @Override
    public void addCrossProfileIntentFilter(IntentFilter filter, int sourceUserId, int targetUserId, int flags) {
        // The calls from here on are user-, profile- or storage-scoped, or platform-internal. None
        // of them consult the plugin, so a plugin component asked about through one of them is
        // seen only as the host manager sees it.
        delegate.addCrossProfileIntentFilter(filter, sourceUserId, targetUserId, flags);
    }
    
    @Override
    public void addOnPermissionsChangeListener(OnPermissionsChangedListener listener) {
        delegate.addOnPermissionsChangeListener(listener);
    }
    
    @Override
    public boolean arePermissionsIndividuallyControlled() {
        return delegate.arePermissionsIndividuallyControlled();
    }
    
    @Override
    public void clearApplicationUserData(String packageName, IPackageDataObserver observer) {
        // Clearing data or caches acts on the named installed package; plugin files are not
        // cleared through this path.
        delegate.clearApplicationUserData(packageName, observer);
    }
    
    @Override
    public void clearCrossProfileIntentFilters(int sourceUserId) {
        delegate.clearCrossProfileIntentFilters(sourceUserId);
    }
    
    @Override
    public void deleteApplicationCacheFiles(String packageName, IPackageDataObserver observer) {
        delegate.deleteApplicationCacheFiles(packageName, observer);
    }
    
    @Override
    public void deleteApplicationCacheFilesAsUser(String packageName, int userId, IPackageDataObserver observer) {
        delegate.deleteApplicationCacheFilesAsUser(packageName, userId, observer);
    }
    
    @Override
    public void deletePackage(String packageName, IPackageDeleteObserver observer, int flags) {
        // Deleting a package goes to the system; unloading the plugin is not done through here.
        delegate.deletePackage(packageName, observer, flags);
    }
    
    @Override
    public void deletePackageAsUser(String packageName, IPackageDeleteObserver observer, int flags, int userId) {
        delegate.deletePackageAsUser(packageName, observer, flags, userId);
    }
    
    @Override
    public void flushPackageRestrictionsAsUser(int userId) {
        delegate.flushPackageRestrictionsAsUser(userId);
    }
    
    @Override
    public void freeStorage(String volumeUuid, long freeStorageSize, IntentSender pi) {
        // Storage operations are system-wide and independent of any plugin.
        delegate.freeStorage(volumeUuid, freeStorageSize, pi);
    }
    
    @Override
    public void freeStorageAndNotify(String volumeUuid, long freeStorageSize, IPackageDataObserver observer) {
        delegate.freeStorageAndNotify(volumeUuid, freeStorageSize, observer);
    }
    
    @Override
    public List<IntentFilter> getAllIntentFilters(String packageName) {
        // Intent filters are reported only for installed packages; the plugin's manifest filters
        // are not listed.
        return delegate.getAllIntentFilters(packageName);
    }
    
    @Override
    public boolean getApplicationHiddenSettingAsUser(String packageName, UserHandle user) {
        return delegate.getApplicationHiddenSettingAsUser(packageName, user);
    }
    
    @Override
    public ApplicationInfo getApplicationInfoAsUser(String packageName, int flags, int userId) throws NameNotFoundException {
        // Unlike getApplicationInfo, this user-scoped overload never returns the plugin's
        // ApplicationInfo, even while a plugin is loaded.
        return delegate.getApplicationInfoAsUser(packageName, flags, userId);
    }
    
    @Override
    public Intent getCarLaunchIntentForPackage(String packageName) {
        return delegate.getCarLaunchIntentForPackage(packageName);
    }
    
    @Override
    public String getDefaultBrowserPackageNameAsUser(int userId) {
        return delegate.getDefaultBrowserPackageNameAsUser(userId);
    }
    
    @Override
    public ComponentName getHomeActivities(List<ResolveInfo> outActivities) {
        // Home activities come from the host; plugin activities cannot appear among them.
        return delegate.getHomeActivities(outActivities);
    }
    
    @Override
    public int getInstallReason(String packageName, UserHandle user) {
        return delegate.getInstallReason(packageName, user);
    }
    
    @Override
    public List<ApplicationInfo> getInstalledApplicationsAsUser(int flags, int userId) {
        // User-scoped listings, like the plain ones, never include the plugin.
        return delegate.getInstalledApplicationsAsUser(flags, userId);
    }
    
    @Override
    public List<PackageInfo> getInstalledPackagesAsUser(int flags, int userId) {
        return delegate.getInstalledPackagesAsUser(flags, userId);
    }
    
    @Override
    public String getInstantAppAndroidId(String packageName, UserHandle user) {
        return delegate.getInstantAppAndroidId(packageName, user);
    }
    
    @Override
    public int getInstantAppCookieMaxSize() {
        // Instant-app queries concern system-known apps only.
        return delegate.getInstantAppCookieMaxSize();
    }
    
    @Override
    public Drawable getInstantAppIcon(String packageName) {
        return delegate.getInstantAppIcon(packageName);
    }
    
    @Override
    public ComponentName getInstantAppInstallerComponent() {
        return delegate.getInstantAppInstallerComponent();
    }
    
    @Override
    public ComponentName getInstantAppResolverSettingsComponent() {
        return delegate.getInstantAppResolverSettingsComponent();
    }
    
    @Override
    public List<InstantAppInfo> getInstantApps() {
        return delegate.getInstantApps();
    }
    
    @Override
    public List<IntentFilterVerificationInfo> getIntentFilterVerifications(String packageName) {
        // Intent-filter verification covers installed packages only.
        return delegate.getIntentFilterVerifications(packageName);
    }
    
    @Override
    public int getIntentVerificationStatusAsUser(String packageName, int userId) {
        return delegate.getIntentVerificationStatusAsUser(packageName, userId);
    }
    
    @Override
    public KeySet getKeySetByAlias(String packageName, String alias) {
        // Key-set checks use the signing data of installed packages; the plugin's signatures are
        // not considered.
        return delegate.getKeySetByAlias(packageName, alias);
    }
    
    @Override
    public int getMoveStatus(int moveId) {
        return delegate.getMoveStatus(moveId);
    }
    
    @Override
    public String[] getNamesForUids(int[] uids) {
        return delegate.getNamesForUids(uids);
    }
    
    @Override
    public List<VolumeInfo> getPackageCandidateVolumes(ApplicationInfo app) {
        // Volume and move queries apply to installed application data, not to plugin files.
        return delegate.getPackageCandidateVolumes(app);
    }
    
    @Override
    public VolumeInfo getPackageCurrentVolume(ApplicationInfo app) {
        return delegate.getPackageCurrentVolume(app);
    }
    
    @Override
    public PackageInfo getPackageInfoAsUser(String packageName, int flags, int userId) throws NameNotFoundException {
        // This user-scoped overload never returns plugin.packageInfo, unlike both getPackageInfo
        // overloads above.
        return delegate.getPackageInfoAsUser(packageName, flags, userId);
    }
    
    @Override
    public void getPackageSizeInfoAsUser(String packageName, int userId, IPackageStatsObserver observer) {
        delegate.getPackageSizeInfoAsUser(packageName, userId, observer);
    }
    
    @Override
    public int getPackageUidAsUser(String packageName, int flags, int userId) throws NameNotFoundException {
        // Uids are resolved for installed packages only.
        return delegate.getPackageUidAsUser(packageName, flags, userId);
    }
    
    @Override
    public int getPackageUidAsUser(String packageName, int userId) throws NameNotFoundException {
        return delegate.getPackageUidAsUser(packageName, userId);
    }
    
    @Override
    public int getPermissionFlags(String permName, String packageName, UserHandle user) {
        // Permission flags are kept per installed package and user; plugin package names are not
        // mapped.
        return delegate.getPermissionFlags(permName, packageName, user);
    }
    
    @Override
    public List<VolumeInfo> getPrimaryStorageCandidateVolumes() {
        return delegate.getPrimaryStorageCandidateVolumes();
    }
    
    @Override
    public VolumeInfo getPrimaryStorageCurrentVolume() {
        return delegate.getPrimaryStorageCurrentVolume();
    }
    
    @Override
    public Resources getResourcesForApplicationAsUser(String packageName, int userId) throws NameNotFoundException {
        // Unlike getResourcesForApplication, this user-scoped overload never hands out the
        // plugin's Resources.
        return delegate.getResourcesForApplicationAsUser(packageName, userId);
    }
    
    @Override
    public String getServicesSystemSharedLibraryPackageName() {
        return delegate.getServicesSystemSharedLibraryPackageName();
    }
    
    @Override
    public List<SharedLibraryInfo> getSharedLibrariesAsUser(int flags, int userId) {
        return delegate.getSharedLibrariesAsUser(flags, userId);
    }
    
    @Override
    public String getSharedSystemSharedLibraryPackageName() {
        return delegate.getSharedSystemSharedLibraryPackageName();
    }
    
    @Override
    public KeySet getSigningKeySet(String packageName) {
        // Signing key sets come from the installed package record.
        return delegate.getSigningKeySet(packageName);
    }
    
    @Override
    public int getUidForSharedUser(String sharedUserName) throws NameNotFoundException {
        return delegate.getUidForSharedUser(sharedUserName);
    }
    
    @Override
    public Drawable getUserBadgeForDensity(UserHandle user, int density) {
        // User badges are system drawables and do not depend on the plugin.
        return delegate.getUserBadgeForDensity(user, density);
    }
    
    @Override
    public Drawable getUserBadgeForDensityNoBackground(UserHandle user, int density) {
        return delegate.getUserBadgeForDensityNoBackground(user, density);
    }
    
    @Override
    public VerifierDeviceIdentity getVerifierDeviceIdentity() {
        return delegate.getVerifierDeviceIdentity();
    }
    
    @Override
    public void grantRuntimePermission(String packageName, String permName, UserHandle user) {
        // Runtime permission grants act on the named installed package.
        delegate.grantRuntimePermission(packageName, permName, user);
    }
    
    @Override
    public int installExistingPackage(String packageName, int installReason) throws NameNotFoundException {
        // Installing an existing package is a system action and does not touch the plugin.
        return delegate.installExistingPackage(packageName, installReason);
    }
    
    @Override
    public int installExistingPackage(String packageName) throws NameNotFoundException {
        return delegate.installExistingPackage(packageName);
    }
    
    @Override
    public int installExistingPackageAsUser(String packageName, int userId) throws NameNotFoundException {
        return delegate.installExistingPackageAsUser(packageName, userId);
    }
    
    @Override
    public boolean isPackageAvailable(String packageName) {
        // Availability reflects installed packages only, so the plugin's package name is reported
        // as the host manager knows it.
        return delegate.isPackageAvailable(packageName);
    }
    
    @Override
    public boolean isPackageSuspendedForUser(String packageName, int userId) {
        return delegate.isPackageSuspendedForUser(packageName, userId);
    }
    
    @Override
    public boolean isSignedBy(String packageName, KeySet ks) {
        // Signature checks against key sets use installed signing data only.
        return delegate.isSignedBy(packageName, ks);
    }
    
    @Override
    public boolean isSignedByExactly(String packageName, KeySet ks) {
        return delegate.isSignedByExactly(packageName, ks);
    }
    
    @Override
    public boolean isUpgrade() {
        // Upgrade and consent-mode state belong to the host and device.
        return delegate.isUpgrade();
    }
    
    @Override
    public boolean isWirelessConsentModeEnabled() {
        return delegate.isWirelessConsentModeEnabled();
    }
    
    @Override
    public Drawable loadItemIcon(PackageItemInfo itemInfo, ApplicationInfo appInfo) {
        return delegate.loadItemIcon(itemInfo, appInfo);
    }
    
    @Override
    public Drawable loadUnbadgedItemIcon(PackageItemInfo itemInfo, ApplicationInfo appInfo) {
        return delegate.loadUnbadgedItemIcon(itemInfo, appInfo);
    }
    
    @Override
    public int movePackage(String packageName, VolumeInfo vol) {
        return delegate.movePackage(packageName, vol);
    }
    
    @Override
    public int movePrimaryStorage(VolumeInfo vol) {
        return delegate.movePrimaryStorage(vol);
    }
    
    @Override
    public List<ResolveInfo> queryBroadcastReceiversAsUser(Intent intent, int flags, int userId) {
        return delegate.queryBroadcastReceiversAsUser(intent, flags, userId);
    }
    
    @Override
    public List<ResolveInfo> queryIntentActivitiesAsUser(Intent intent, int flags, int userId) {
        return delegate.queryIntentActivitiesAsUser(intent, flags, userId);
    }
    
    @Override
    public List<ResolveInfo> queryIntentContentProvidersAsUser(Intent intent, int flags, int userId) {
        return delegate.queryIntentContentProvidersAsUser(intent, flags, userId);
    }
    
    @Override
    public List<ResolveInfo> queryIntentServicesAsUser(Intent intent, int flags, int userId) {
        return delegate.queryIntentServicesAsUser(intent, flags, userId);
    }
    
    @Override
    public void registerDexModule(String dexModulePath, DexModuleRegisterCallback callback) {
        delegate.registerDexModule(dexModulePath, callback);
    }
    
    @Override
    public void registerMoveCallback(MoveCallback callback, Handler handler) {
        delegate.registerMoveCallback(callback, handler);
    }
    
    @Override
    public void removeOnPermissionsChangeListener(OnPermissionsChangedListener listener) {
        delegate.removeOnPermissionsChangeListener(listener);
    }
    
    @Override
    public void replacePreferredActivity(IntentFilter filter, int match, ComponentName[] set, ComponentName activity) {
        delegate.replacePreferredActivity(filter, match, set, activity);
    }
    
    @Override
    public ResolveInfo resolveActivityAsUser(Intent intent, int flags, int userId) {
        return delegate.resolveActivityAsUser(intent, flags, userId);
    }
    
    @Override
    public ProviderInfo resolveContentProviderAsUser(String providerName, int flags, int userId) {
        return delegate.resolveContentProviderAsUser(providerName, flags, userId);
    }
    
    @Override
    public ResolveInfo resolveServiceAsUser(Intent intent, int flags, int userId) {
        return delegate.resolveServiceAsUser(intent, flags, userId);
    }
    
    @Override
    public void revokeRuntimePermission(String packageName, String permName, UserHandle user) {
        // Permission revocation applies to the named installed package and user.
        delegate.revokeRuntimePermission(packageName, permName, user);
    }
    
    @Override
    public boolean setApplicationHiddenSettingAsUser(String packageName, boolean hidden, UserHandle user) {
        // Hidden state, default browser and instant-app cookie are host or system settings only.
        return delegate.setApplicationHiddenSettingAsUser(packageName, hidden, user);
    }
    
    @Override
    public boolean setDefaultBrowserPackageNameAsUser(String packageName, int userId) {
        return delegate.setDefaultBrowserPackageNameAsUser(packageName, userId);
    }
    
    @Override
    public boolean setInstantAppCookie(byte[] cookie) {
        return delegate.setInstantAppCookie(cookie);
    }
    
    @Override
    public void setUpdateAvailable(String packageName, boolean updateAvailable) {
        // Update-available flags are recorded for installed packages only.
        delegate.setUpdateAvailable(packageName, updateAvailable);
    }
    
    @Override
    public boolean shouldShowRequestPermissionRationale(String permName) {
        // Rationale decisions are made for the host app's permission state.
        return delegate.shouldShowRequestPermissionRationale(permName);
    }
    
    @Override
    public void unregisterMoveCallback(MoveCallback callback) {
        delegate.unregisterMoveCallback(callback);
    }
    
    @Override
    public boolean updateIntentVerificationStatusAsUser(String packageName, int status, int userId) {
        // Verification status and permission flag updates go straight to the system.
        return delegate.updateIntentVerificationStatusAsUser(packageName, status, userId);
    }
    
    @Override
    public void updatePermissionFlags(String permName, String packageName, int flagMask, int flagValues, UserHandle user) {
        delegate.updatePermissionFlags(permName, packageName, flagMask, flagValues, user);
    }
    
    @Override
    public void verifyIntentFilter(int verificationId, int verificationCode, List<String> failedDomains) {
        // Filter verification results are delivered to the system unchanged.
        delegate.verifyIntentFilter(verificationId, verificationCode, failedDomains);
    }
}
