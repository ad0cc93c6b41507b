package xyz.garrira.javid.belvirio.feature.businessDetail
