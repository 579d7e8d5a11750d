/*
 * Declares string resources for the Compose Multiplatform resources library. Each one is a
 * StringResource whose single ResourceItem points at a byte range inside one shared
 * strings.commonMain.cvr file. Every entry has a private Lazy holder, and public extension
 * properties on Res.string read a holder's value in their getter, so each object is built on first
 * read and the same instance is returned afterwards. The holders share nothing but the file path,
 * and the getters can be called in any order. Each offset equals the previous range's offset plus
 * its length plus one, so the ranges run one after another with a single byte between them.
 */
@file:kotlin.OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
@file:JvmName("StringResourcesKt2")

package unnamed

import org.jetbrains.compose.resources.ResourceContentHash

/**
 * The use-site target field puts ResourceContentHash on the Lazy's backing field rather than on a
 * getter. OptIn is needed because StringResource, ResourceItem and this annotation sit behind
 * InternalResourceApi.
 */
@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
@field:ResourceContentHash(hash = 1567715529)
private val abortLazy: Lazy<org.jetbrains.compose.resources.StringResource> = lazy {

    // Arguments are the id (the key prefixed with "string:"), the key, and the set of candidate
    // items. The one item has an empty qualifier set, the file path, offset 10 and length 21, so
    // its text spans bytes 10 through 30.
    org.jetbrains.compose.resources.StringResource(
    "string:abort", "abort", setOf(
    org.jetbrains.compose.resources.ResourceItem(setOf(), "composeResources/mtd.composeapp.generated.resources/values/strings.commonMain.cvr", 10, 21)
    )
)
}

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
@field:ResourceContentHash(hash = 1567724178)
private val aboutLazy: Lazy<org.jetbrains.compose.resources.StringResource> = lazy {

    // Worked example of the offset chain: the abort range starts at 10 with length 21, and 10 + 21
    // + 1 gives 32, where this range begins. It ends at byte 52.
    org.jetbrains.compose.resources.StringResource(
    "string:about", "about", setOf(
    org.jetbrains.compose.resources.ResourceItem(setOf(), "composeResources/mtd.composeapp.generated.resources/values/strings.commonMain.cvr", 32, 21)
    )
)
}

/**
 * Reading this property runs the lazy block once. Kotlin's lazy() defaults to synchronized mode,
 * so concurrent first reads still produce a single StringResource, and later reads return that
 * cached object.
 */
public val Res.string.about: org.jetbrains.compose.resources.StringResource
    get() = aboutLazy.value

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
@field:ResourceContentHash(hash = -634349698)
private val addANewAccountLazy: Lazy<org.jetbrains.compose.resources.StringResource> = lazy {

    // Starts at 54, which is 32 + 21 + 1 after the about range. At 49 bytes it runs through 102,
    // and the next range begins at 104.
    org.jetbrains.compose.resources.StringResource(
    "string:add_a_new_account", "add_a_new_account", setOf(
    org.jetbrains.compose.resources.ResourceItem(setOf(), "composeResources/mtd.composeapp.generated.resources/values/strings.commonMain.cvr", 54, 49)
    )
)
}

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
@field:ResourceContentHash(hash = -786801910)
private val appNameLazy: Lazy<org.jetbrains.compose.resources.StringResource> = lazy {

    // Offset 104 with length 28 covers bytes 104 to 131. The public property name app_name matches
    // the key here, while the private holder uses the camelCase form.
    org.jetbrains.compose.resources.StringResource(
    "string:app_name", "app_name", setOf(
    org.jetbrains.compose.resources.ResourceItem(setOf(), "composeResources/mtd.composeapp.generated.resources/values/strings.commonMain.cvr", 104, 28)
    )
)
}

public val Res.string.app_name: org.jetbrains.compose.resources.StringResource
    get() = appNameLazy.value

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
@field:ResourceContentHash(hash = -875260290)
private val appVersionLazy: Lazy<org.jetbrains.compose.resources.StringResource> = lazy {

    // The chain continues: 104 + 28 + 1 = 133. With 43 bytes this range ends at 175, so
    // back_button starts at 177.
    org.jetbrains.compose.resources.StringResource(
    "string:app_version", "app_version", setOf(
    org.jetbrains.compose.resources.ResourceItem(setOf(), "composeResources/mtd.composeapp.generated.resources/values/strings.commonMain.cvr", 133, 43)
    )
)
}

public val Res.string.app_version: org.jetbrains.compose.resources.StringResource
    get() = appVersionLazy.value

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
@field:ResourceContentHash(hash = -507690378)
private val backButtonLazy: Lazy<org.jetbrains.compose.resources.StringResource> = lazy {

    // Offset 177 and length 27 end at 203. Adding the one-byte gap gives 205 for cancel.
    org.jetbrains.compose.resources.StringResource(
    "string:back_button", "back_button", setOf(
    org.jetbrains.compose.resources.ResourceItem(setOf(), "composeResources/mtd.composeapp.generated.resources/values/strings.commonMain.cvr", 177, 27)
    )
)
}

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
@field:ResourceContentHash(hash = -1320945082)
private val cancelLazy: Lazy<org.jetbrains.compose.resources.StringResource> = lazy {

    // Bytes 205 to 226. Any change to this length would need every later offset in the list to
    // move by the same amount, or the later keys would read the wrong bytes.
    org.jetbrains.compose.resources.StringResource(
    "string:cancel", "cancel", setOf(
    org.jetbrains.compose.resources.ResourceItem(setOf(), "composeResources/mtd.composeapp.generated.resources/values/strings.commonMain.cvr", 205, 22)
    )
)
}

public val Res.string.cancel: org.jetbrains.compose.resources.StringResource
    get() = cancelLazy.value

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
@field:ResourceContentHash(hash = 1427320495)
private val changeAccountingPeriodsLazy: Lazy<org.jetbrains.compose.resources.StringResource> = lazy {

    // At 69 bytes, 228 through 296, this is one of the longer ranges. The next one, close, begins
    // at 298.
    org.jetbrains.compose.resources.StringResource(
    "string:change_accounting_periods", "change_accounting_periods", setOf(
    org.jetbrains.compose.resources.ResourceItem(setOf(), "composeResources/mtd.composeapp.generated.resources/values/strings.commonMain.cvr", 228, 69)
    )
)
}

public val Res.string.change_accounting_periods: org.jetbrains.compose.resources.StringResource
    get() = changeAccountingPeriodsLazy.value

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
@field:ResourceContentHash(hash = 111733814)
private val closeLazy: Lazy<org.jetbrains.compose.resources.StringResource> = lazy {

    // 298 + 21 - 1 = 318 is the last byte. The next range starts at 320.
    org.jetbrains.compose.resources.StringResource(
    "string:close", "close", setOf(
    org.jetbrains.compose.resources.ResourceItem(setOf(), "composeResources/mtd.composeapp.generated.resources/values/strings.commonMain.cvr", 298, 21)
    )
)
}

public val Res.string.close: org.jetbrains.compose.resources.StringResource
    get() = closeLazy.value

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
@field:ResourceContentHash(hash = 180831015)
private val commonLibraryVersionLazy: Lazy<org.jetbrains.compose.resources.StringResource> = lazy {

    // Bytes 320 to 381, followed by create_a_test_account at 383 (320 + 62 + 1).
    org.jetbrains.compose.resources.StringResource(
    "string:common_library_version", "common_library_version", setOf(
    org.jetbrains.compose.resources.ResourceItem(setOf(), "composeResources/mtd.composeapp.generated.resources/values/strings.commonMain.cvr", 320, 62)
    )
)
}

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
@field:ResourceContentHash(hash = 932520904)
private val createATestAccountLazy: Lazy<org.jetbrains.compose.resources.StringResource> = lazy {

    // Offset 383 and length 73 give an end byte of 455. The next range starts at 457.
    org.jetbrains.compose.resources.StringResource(
    "string:create_a_test_account", "create_a_test_account", setOf(
    org.jetbrains.compose.resources.ResourceItem(setOf(), "composeResources/mtd.composeapp.generated.resources/values/strings.commonMain.cvr", 383, 73)
    )
)
}

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
@field:ResourceContentHash(hash = -2127895395)
private val createAnAgentAccountLazy: Lazy<org.jetbrains.compose.resources.StringResource> = lazy {

    // At 87 bytes, this is the longest range listed, covering 457 to 543. The next range, error,
    // starts at 545.
    org.jetbrains.compose.resources.StringResource(
    "string:create_an_agent_account", "create_an_agent_account", setOf(
    org.jetbrains.compose.resources.ResourceItem(setOf(), "composeResources/mtd.composeapp.generated.resources/values/strings.commonMain.cvr", 457, 87)
    )
)
}

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
@field:ResourceContentHash(hash = -94253926)
private val errorLazy: Lazy<org.jetbrains.compose.resources.StringResource> = lazy {

    // 545 + 21 + 1 = 567, which is where get_business_list begins.
    org.jetbrains.compose.resources.StringResource(
    "string:error", "error", setOf(
    org.jetbrains.compose.resources.ResourceItem(setOf(), "composeResources/mtd.composeapp.generated.resources/values/strings.commonMain.cvr", 545, 21)
    )
)
}

public val Res.string.error: org.jetbrains.compose.resources.StringResource
    get() = errorLazy.value

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
@field:ResourceContentHash(hash = 1152560111)
private val getBusinessListLazy: Lazy<org.jetbrains.compose.resources.StringResource> = lazy {

    // Bytes 567 to 615. The next range starts at 617.
    org.jetbrains.compose.resources.StringResource(
    "string:get_business_list", "get_business_list", setOf(
    org.jetbrains.compose.resources.ResourceItem(setOf(), "composeResources/mtd.composeapp.generated.resources/values/strings.commonMain.cvr", 567, 49)
    )
)
}

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
@field:ResourceContentHash(hash = 699073705)
private val getFinalObligationsLazy: Lazy<org.jetbrains.compose.resources.StringResource> = lazy {

    // Offset 617 is 567 + 49 + 1. With 57 bytes the range ends at 673.
    org.jetbrains.compose.resources.StringResource(
    "string:get_final_obligations", "get_final_obligations", setOf(
    org.jetbrains.compose.resources.ResourceItem(setOf(), "composeResources/mtd.composeapp.generated.resources/values/strings.commonMain.cvr", 617, 57)
    )
)
}

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
@field:ResourceContentHash(hash = -919830866)
private val getItsaObligationsLazy: Lazy<org.jetbrains.compose.resources.StringResource> = lazy {

    // Bytes 675 to 734. The next range starts at 736.
    org.jetbrains.compose.resources.StringResource(
    "string:get_itsa_obligations", "get_itsa_obligations", setOf(
    org.jetbrains.compose.resources.ResourceItem(setOf(), "composeResources/mtd.composeapp.generated.resources/values/strings.commonMain.cvr", 675, 60)
    )
)
}

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
@field:ResourceContentHash(hash = 933438649)
private val getSeAnnualSubmissionsLazy: Lazy<org.jetbrains.compose.resources.StringResource> = lazy {

    // 736 + 69 + 1 = 806 is the start of information.
    org.jetbrains.compose.resources.StringResource(
    "string:get_se_annual_submissions", "get_se_annual_submissions", setOf(
    org.jetbrains.compose.resources.ResourceItem(setOf(), "composeResources/mtd.composeapp.generated.resources/values/strings.commonMain.cvr", 736, 69)
    )
)
}

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
@field:ResourceContentHash(hash = 1125149261)
private val informationLazy: Lazy<org.jetbrains.compose.resources.StringResource> = lazy {

    // Bytes 806 to 840. In the file the next range is logout_app at 842 (806 + 35 + 1), not
    // logout, so declaration order here does not follow byte order.
    org.jetbrains.compose.resources.StringResource(
    "string:information", "information", setOf(
    org.jetbrains.compose.resources.ResourceItem(setOf(), "composeResources/mtd.composeapp.generated.resources/values/strings.commonMain.cvr", 806, 35)
    )
)
}

public val Res.string.information: org.jetbrains.compose.resources.StringResource
    get() = informationLazy.value

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
@field:ResourceContentHash(hash = 691852147)
private val logoutLazy: Lazy<org.jetbrains.compose.resources.StringResource> = lazy {

    // Offset 881 comes after logout_app, not after information: 842 + 38 + 1 = 881. Matching
    // entries by byte position must use the offsets, not the order of the declarations.
    org.jetbrains.compose.resources.StringResource(
    "string:logout", "logout", setOf(
    org.jetbrains.compose.resources.ResourceItem(setOf(), "composeResources/mtd.composeapp.generated.resources/values/strings.commonMain.cvr", 881, 22)
    )
)
}

public val Res.string.logout: org.jetbrains.compose.resources.StringResource
    get() = logoutLazy.value

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
@field:ResourceContentHash(hash = 12762262)
private val logoutAppLazy: Lazy<org.jetbrains.compose.resources.StringResource> = lazy {

    // Bytes 842 to 879. This range sits between information and logout in the file even though it
    // is declared after logout.
    org.jetbrains.compose.resources.StringResource(
    "string:logout_app", "logout_app", setOf(
    org.jetbrains.compose.resources.ResourceItem(setOf(), "composeResources/mtd.composeapp.generated.resources/values/strings.commonMain.cvr", 842, 38)
    )
)
}

public val Res.string.logout_app: org.jetbrains.compose.resources.StringResource
    get() = logoutAppLazy.value

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
@field:ResourceContentHash(hash = -1395331107)
private val manageAccountsLazy: Lazy<org.jetbrains.compose.resources.StringResource> = lazy {

    // Resumes the chain after logout: 881 + 22 + 1 = 904. With 43 bytes it ends at 946.
    org.jetbrains.compose.resources.StringResource(
    "string:manage_accounts", "manage_accounts", setOf(
    org.jetbrains.compose.resources.ResourceItem(setOf(), "composeResources/mtd.composeapp.generated.resources/values/strings.commonMain.cvr", 904, 43)
    )
)
}

public val Res.string.manage_accounts: org.jetbrains.compose.resources.StringResource
    get() = manageAccountsLazy.value

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
@field:ResourceContentHash(hash = 654176318)
private val managePropertyDetailsLazy: Lazy<org.jetbrains.compose.resources.StringResource> =
    lazy {

    // Offset 948 with 55 bytes ends at 1002. The declaration breaks before lazy, but that changes
    // nothing about how it initializes.
    org.jetbrains.compose.resources.StringResource(
    "string:manage_property_details", "manage_property_details", setOf(
    org.jetbrains.compose.resources.ResourceItem(setOf(), "composeResources/mtd.composeapp.generated.resources/values/strings.commonMain.cvr", 948, 55)
    )
)
}

public val Res.string.manage_property_details: org.jetbrains.compose.resources.StringResource
    get() = managePropertyDetailsLazy.value

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
@field:ResourceContentHash(hash = 2552198)
private val okLazy: Lazy<org.jetbrains.compose.resources.StringResource> = lazy {

    // At 14 bytes, 1004 to 1017, this is the shortest range listed. The next range starts at 1019.
    org.jetbrains.compose.resources.StringResource(
    "string:ok", "ok", setOf(
    org.jetbrains.compose.resources.ResourceItem(setOf(), "composeResources/mtd.composeapp.generated.resources/values/strings.commonMain.cvr", 1004, 14)
    )
)
}

public val Res.string.ok: org.jetbrains.compose.resources.StringResource
    get() = okLazy.value

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
@field:ResourceContentHash(hash = -327326226)
private val openAppDataFolderLazy: Lazy<org.jetbrains.compose.resources.StringResource> = lazy {

    // Bytes 1019 to 1074. The next range starts at 1076.
    org.jetbrains.compose.resources.StringResource(
    "string:open_app_data_folder", "open_app_data_folder", setOf(
    org.jetbrains.compose.resources.ResourceItem(setOf(), "composeResources/mtd.composeapp.generated.resources/values/strings.commonMain.cvr", 1019, 56)
    )
)
}

public val Res.string.open_app_data_folder: org.jetbrains.compose.resources.StringResource
    get() = openAppDataFolderLazy.value

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
@field:ResourceContentHash(hash = 1253303755)
private val passwordRequiredLazy: Lazy<org.jetbrains.compose.resources.StringResource> = lazy {

    // 1076 + 49 + 1 = 1126, where put_se_annual_submissions begins.
    org.jetbrains.compose.resources.StringResource(
    "string:password_required", "password_required", setOf(
    org.jetbrains.compose.resources.ResourceItem(setOf(), "composeResources/mtd.composeapp.generated.resources/values/strings.commonMain.cvr", 1076, 49)
    )
)
}

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
@field:ResourceContentHash(hash = 909700440)
private val putSeAnnualSubmissionsLazy: Lazy<org.jetbrains.compose.resources.StringResource> =
    lazy {

    // Bytes 1126 to 1190. The next range starts at 1192.
    org.jetbrains.compose.resources.StringResource(
    "string:put_se_annual_submissions", "put_se_annual_submissions", setOf(
    org.jetbrains.compose.resources.ResourceItem(setOf(), "composeResources/mtd.composeapp.generated.resources/values/strings.commonMain.cvr", 1126, 65)
    )
)
}

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
@field:ResourceContentHash(hash = 578878282)
private val resetHmrcAuthorityLazy: Lazy<org.jetbrains.compose.resources.StringResource> = lazy {

    // Offset 1192 with 56 bytes ends at 1247. The next range starts at 1249.
    org.jetbrains.compose.resources.StringResource(
    "string:reset_hmrc_authority", "reset_hmrc_authority", setOf(
    org.jetbrains.compose.resources.ResourceItem(setOf(), "composeResources/mtd.composeapp.generated.resources/values/strings.commonMain.cvr", 1192, 56)
    )
)
}

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
@field:ResourceContentHash(hash = 1293511808)
private val saveLazy: Lazy<org.jetbrains.compose.resources.StringResource> = lazy {

    // Bytes 1249 to 1268. The next range starts at 1270.
    org.jetbrains.compose.resources.StringResource(
    "string:save", "save", setOf(
    org.jetbrains.compose.resources.ResourceItem(setOf(), "composeResources/mtd.composeapp.generated.resources/values/strings.commonMain.cvr", 1249, 20)
    )
)
}

public val Res.string.save: org.jetbrains.compose.resources.StringResource
    get() = saveLazy.value

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
@field:ResourceContentHash(hash = 240724417)
private val selectDataSourceLazy: Lazy<org.jetbrains.compose.resources.StringResource> = lazy {

    // 1270 + 54 - 1 = 1323 is the last byte. The next range starts at 1325.
    org.jetbrains.compose.resources.StringResource(
    "string:select_data_source", "select_data_source", setOf(
    org.jetbrains.compose.resources.ResourceItem(setOf(), "composeResources/mtd.composeapp.generated.resources/values/strings.commonMain.cvr", 1270, 54)
    )
)
}

public val Res.string.select_data_source: org.jetbrains.compose.resources.StringResource
    get() = selectDataSourceLazy.value

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
@field:ResourceContentHash(hash = -741062932)
private val showBusinessDetailLazy: Lazy<org.jetbrains.compose.resources.StringResource> = lazy {

    // Bytes 1325 to 1372. The next range starts at 1374.
    org.jetbrains.compose.resources.StringResource(
    "string:show_business_detail", "show_business_detail", setOf(
    org.jetbrains.compose.resources.ResourceItem(setOf(), "composeResources/mtd.composeapp.generated.resources/values/strings.commonMain.cvr", 1325, 48)
    )
)
}

public val Res.string.show_business_detail: org.jetbrains.compose.resources.StringResource
    get() = showBusinessDetailLazy.value

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
@field:ResourceContentHash(hash = -176396579)
private val showItsaStatusLazy: Lazy<org.jetbrains.compose.resources.StringResource> = lazy {

    // Same length as the entry before it: 1374 + 48 + 1 = 1423 starts tax_calculations.
    org.jetbrains.compose.resources.StringResource(
    "string:show_itsa_status", "show_itsa_status", setOf(
    org.jetbrains.compose.resources.ResourceItem(setOf(), "composeResources/mtd.composeapp.generated.resources/values/strings.commonMain.cvr", 1374, 48)
    )
)
}

public val Res.string.show_itsa_status: org.jetbrains.compose.resources.StringResource
    get() = showItsaStatusLazy.value

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
@field:ResourceContentHash(hash = 211259058)
private val taxCalculationsLazy: Lazy<org.jetbrains.compose.resources.StringResource> = lazy {

    // Bytes 1423 to 1470. The next range starts at 1472.
    org.jetbrains.compose.resources.StringResource(
    "string:tax_calculations", "tax_calculations", setOf(
    org.jetbrains.compose.resources.ResourceItem(setOf(), "composeResources/mtd.composeapp.generated.resources/values/strings.commonMain.cvr", 1423, 48)
    )
)
}

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
@field:ResourceContentHash(hash = 497930401)
private val validateFpLazy: Lazy<org.jetbrains.compose.resources.StringResource> = lazy {

    // Offset 1472 with 47 bytes ends at 1518. The next range starts at 1520.
    org.jetbrains.compose.resources.StringResource(
    "string:validate_fp", "validate_fp", setOf(
    org.jetbrains.compose.resources.ResourceItem(setOf(), "composeResources/mtd.composeapp.generated.resources/values/strings.commonMain.cvr", 1472, 47)
    )
)
}

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
@field:ResourceContentHash(hash = -1813572000)
private val warningLazy: Lazy<org.jetbrains.compose.resources.StringResource> = lazy {

    // Bytes 1520 to 1546. The one-byte gap puts zip_app_data_folder at 1548.
    org.jetbrains.compose.resources.StringResource(
    "string:warning", "warning", setOf(
    org.jetbrains.compose.resources.ResourceItem(setOf(), "composeResources/mtd.composeapp.generated.resources/values/strings.commonMain.cvr", 1520, 27)
    )
)
}

public val Res.string.warning: org.jetbrains.compose.resources.StringResource
    get() = warningLazy.value

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
@field:ResourceContentHash(hash = -1735210307)
private val zipAppDataFolderLazy: Lazy<org.jetbrains.compose.resources.StringResource> = lazy {

    // Covers bytes 1548 to 1606; the entries added after it start at 1608.
    org.jetbrains.compose.resources.StringResource(
    "string:zip_app_data_folder", "zip_app_data_folder", setOf(
    org.jetbrains.compose.resources.ResourceItem(setOf(), "composeResources/mtd.composeapp.generated.resources/values/strings.commonMain.cvr", 1548, 59)
    )
)
}

/**
 * Like every getter here, this returns the cached holder value. Two reads compare equal by
 * identity once the lazy block has run.
 */
public val Res.string.zip_app_data_folder: org.jetbrains.compose.resources.StringResource
    get() = zipAppDataFolderLazy.value

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
private val aboutOpenPasswordFileLazy: Lazy<org.jetbrains.compose.resources.StringResource> = lazy {

    // Begins at 1608, right after the zip_app_data_folder range. This entry uses the same
    // single-item, empty-qualifier form as the entries above it.
    org.jetbrains.compose.resources.StringResource(
    "string:about_open_password_file", "about_open_password_file", setOf(
    org.jetbrains.compose.resources.ResourceItem(setOf(), "composeResources/mtd.composeapp.generated.resources/values/strings.commonMain.cvr", 1608, 56)
    )
)
}

public val Res.string.about_open_password_file: org.jetbrains.compose.resources.StringResource
    get() = aboutOpenPasswordFileLazy.value

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
private val rowLabelLazy: Lazy<org.jetbrains.compose.resources.StringResource> = lazy {

    // 1608 + 56 + 1 = 1665. With 25 bytes this range covers 1665 to 1689.
    org.jetbrains.compose.resources.StringResource(
    "string:row_label", "row_label", setOf(
    org.jetbrains.compose.resources.ResourceItem(setOf(), "composeResources/mtd.composeapp.generated.resources/values/strings.commonMain.cvr", 1665, 25)
    )
)
}

public val Res.string.row_label: org.jetbrains.compose.resources.StringResource
    get() = rowLabelLazy.value

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
private val startNewReportLazy: Lazy<org.jetbrains.compose.resources.StringResource> = lazy {

    // 1665 + 25 + 1 = 1691. With 48 bytes the last byte is 1738, the highest offset any entry here
    // refers to.
    org.jetbrains.compose.resources.StringResource(
    "string:start_new_report", "start_new_report", setOf(
    org.jetbrains.compose.resources.ResourceItem(setOf(), "composeResources/mtd.composeapp.generated.resources/values/strings.commonMain.cvr", 1691, 48)
    )
)
}

/**
 * The key start_new_report is exposed under the same name. A caller passes this StringResource to
 * the library's string lookup, which uses the recorded path and range.
 */
public val Res.string.start_new_report: org.jetbrains.compose.resources.StringResource
    get() = startNewReportLazy.value
